package unnamed;

/**
 * The description of one toolbar item (GA.toolbarGroups): its id, its home toolbar, the modes it
 * exists in (scope 1 play, 2 editor, 3 both), its type (1 button, 2 drop-down button, 3 spacer,
 * 4 header), icon and click handler name (found by MultiClickListener with getMethod), and
 * whether it can be selected and dropped on another toolbar. marker is the user index the item
 * carries (a draw mode or tool).
 */
public final class ItemRules {
    /** The item is left out of the game screen's editable items (DispatchTask 1). */
    public boolean hidden;

    public final int id;
    public final int homeId;
    public final int scope;
    public final int type;
    public final int iconRes;
    public final String action;
    public final boolean selectable;
    public final boolean droppable;
    public int marker;
    public boolean highRes;
    public boolean demo;
    public int swapItemId;
    public boolean swapEnabled;
    public boolean cloneForbidden;
    public boolean homeOnly;
    /** An item placed next to this item id in a custom layout, or 0. */
    public int anchorId;
    public boolean needsUpdate;

    public ItemRules(int id, int homeId, int scope, int type, int iconRes, String action, boolean selectable, boolean droppable) {
        this.id = id;
        this.homeId = homeId;
        this.scope = scope;
        this.type = type;
        this.iconRes = iconRes;
        this.action = action;
        this.selectable = selectable;
        this.droppable = droppable;
    }
}
