package unnamed;

import android.content.Context;
import android.widget.ListView;

// Stand-in for a renamed AppCompat internal (DropDownListView): the list of a popup, as TaskRunnable2 1/11/28 use it.
public class ListViewWidget extends ListView {
    /** The pending click-animation runnable (cleared when it has run). */
    public Object l;
    /** The list selection is hidden (keyboard navigation off). */
    public boolean listSelectionHidden;

    public ListViewWidget(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }

    /** Hides or shows the list selection. */
    public void P(boolean hidden) {
        listSelectionHidden = hidden;
    }
}
