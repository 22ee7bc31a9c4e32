package unnamed;

import android.content.Context;
import android.view.View;

/**
 * A toolbar spacer: stretch/expand take the spare space of the row (weight), separator draws
 * nothing, fixedInFirstRow keeps it in the first row of a wrapped toolbar, rightAligned marks where
 * the right-aligned part of a guild toolbar starts.
 */
public class ExtraToolbarItem extends View {
    public boolean stretch;
    public boolean expand;
    public boolean separator;
    public boolean fixedInFirstRow;
    public boolean rightAligned;
    public boolean vertical;
    public boolean edit;

    public ExtraToolbarItem(Context context) {
        super(context);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
