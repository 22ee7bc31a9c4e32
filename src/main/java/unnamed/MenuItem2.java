/*
 * Abstract base for menu entries: subclasses supply the title, description text, enablement and
 * selection, while the defaults give minimum level 0, every target selectable and no lock.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

public abstract class MenuItem2 {
    public int level;
    public int index;
    public int count;
    public int title;
    public TextSpan[] hints;
    public int flags;
    public int descriptionRes;
    /** An experiment's bonus (PaletteClickListener 1). */
    public int bonus;

    public int getMinLevel() {
        return 0;
    }

    public abstract String getTitle();

    public abstract SpannableStringBuilder describe(Context context);

    public boolean isSelectable(int targetId) {
        return true;
    }

    public abstract boolean isEnabled();
    public abstract void onSelect();

    public boolean isLocked() {
        return false;
    }
}
