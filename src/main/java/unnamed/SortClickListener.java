package unnamed;

import android.view.View;

import com.mimeno.jcross.MA;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The orders of the sort dialog. Each view's tag is its order index; a tag of 1000 plus an index
 * stands for the pair index / index + 1 and picks the one not in use. A choice applies at once and
 * closes the dialog.
 */
public final class SortClickListener implements View.OnClickListener {
    public final MA activity;
    public final AtomicBoolean changed;
    public final CustomDialog dialog;
    public final int oldIndex;
    public final boolean series;
    public final View startedFirst;
    public final boolean oldStartedFirst;

    public SortClickListener(MA activity, AtomicBoolean changed, CustomDialog dialog, int oldIndex, boolean series,
            View startedFirst, boolean oldStartedFirst) {
        this.activity = activity;
        this.changed = changed;
        this.dialog = dialog;
        this.oldIndex = oldIndex;
        this.series = series;
        this.startedFirst = startedFirst;
        this.oldStartedFirst = oldStartedFirst;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (index >= 1000) {
            index -= 1000;
            if (oldIndex == index) {
                index++;
            }
        }
        changed.set(true);
        activity.setSortOrder(index, oldIndex, startedFirst.isSelected(), oldStartedFirst);
        dialog.dismiss();
    }
}
