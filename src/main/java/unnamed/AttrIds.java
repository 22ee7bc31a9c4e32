/*
 * Static table of styleable attribute arrays and one array resource id, used when reading custom
 * view attributes.
 */
package unnamed;

public abstract class AttrIds {
    public static final int[] ATTRS_GROUP_A = com.mimeno.jcross.R.styleable.AutoTitleText;
    public static final int[] ATTRS_GROUP_B = com.mimeno.jcross.R.styleable.AvaView;
    public static final int[] ATTRS_GROUP_C = com.mimeno.jcross.R.styleable.CorrectGridView;
    /**
     * Groups D and H are empty arrays, so no attribute resolves through them.
     */
    public static final int[] ATTRS_GROUP_D = new int[0];
    public static final int[] ATTRS_GROUP_E = com.mimeno.jcross.R.styleable.LimitedLinearLayout;
    public static final int[] ATTRS_GROUP_F = com.mimeno.jcross.R.styleable.RatingBar;
    public static final int[] ATTRS_GROUP_G = com.mimeno.jcross.R.styleable.Toolbar;
    public static final int[] ATTRS_GROUP_H = new int[0];

    /**
     * kindNames is an array resource id, not a styleable array.
     */
    public static final int kindNames = com.mimeno.jcross.R.array.sizePresets_list;
    /**
     * AVA_VIEW_ATTRS and LIMITED_LINEAR_LAYOUT refer to the same arrays as groups B and E.
     */
    public static final int[] AVA_VIEW_ATTRS = com.mimeno.jcross.R.styleable.AvaView;
    public static final int[] LIMITED_LINEAR_LAYOUT = com.mimeno.jcross.R.styleable.LimitedLinearLayout;
    public static final int[] TOOLBAR_ITEM = com.mimeno.jcross.R.styleable.ToolbarItem;
}
