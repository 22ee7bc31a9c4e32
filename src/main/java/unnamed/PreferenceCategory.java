/*
 * A settings-list category entry that holds one collapsed flag, set when constructed.
 */
package unnamed;

// (Moved from com.mimeno.jcross.PrefsScreenActivity.PrefCategory.)
public final class PreferenceCategory extends SeekBarItem {
    public boolean collapsed;

    public PreferenceCategory(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
