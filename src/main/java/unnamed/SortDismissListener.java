/*
 * Runs when the sort dialog closes and, if no order was picked, applies only a changed
 * started-first choice.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.mimeno.jcross.MA;

import java.util.concurrent.atomic.AtomicBoolean;

/** Closing the sort dialog without choosing an order still applies a changed "started first". */
public final class SortDismissListener implements DialogInterface.OnDismissListener {
    public final MA activity;
    public final AtomicBoolean changed;
    public final View startedFirst;
    public final int index;
    public final boolean oldStartedFirst;

    public SortDismissListener(MA activity, AtomicBoolean changed, View startedFirst, int index, boolean oldStartedFirst) {
        this.activity = activity;
        this.changed = changed;
        this.startedFirst = startedFirst;
        this.index = index;
        this.oldStartedFirst = oldStartedFirst;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // changed is true once an order was chosen, since SortClickListener sets it before its own
        // setSortOrder call, so this skips a second call. An untouched toggle needs no call at
        // all.
        if (!changed.get() && startedFirst.isSelected() != oldStartedFirst) {
            // Passing index as both the new and the old order keeps the current order while the
            // flag changes.
            activity.setSortOrder(index, index, startedFirst.isSelected(), oldStartedFirst);
        }
    }
}
