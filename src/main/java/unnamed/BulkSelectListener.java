/*
 * Click handler that dismisses its dialog, then adds to the activity's allPuzzles a run of
 * extraItems entries that are rated, not enabled and not already present. The activity reloads
 * details and refreshes its adapter only if at least one puzzle was added.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;

public final class BulkSelectListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final int count;
    public final int start;
    public BulkSelectListener(final MA activity, final Dialog dialog, final int start, final int count) {
        this.activity = activity;
        this.dialog = dialog;
        this.start = start;
        this.count = count;
    }

    @Override
    public final void onClick(final View v) {
        this.dialog.dismiss();
        boolean changed = false;
        // Stops after count items or at the end of extraItems, whichever comes first; e.g. start
        // 8, count 5, size 10 visits only indices 8 and 9.
        for (int i = start, c = 0; c < count && i < activity.extraItems.size(); c++, i++) {
            final BaseGame baseGame = (BaseGame) activity.extraItems.get(i);
            if (baseGame.isRated() && !baseGame.isEnabled()) {
                final LibraryPuzzle libraryPuzzle = (LibraryPuzzle) baseGame;
                if (!activity.allPuzzles.contains(libraryPuzzle)) {
                    activity.allPuzzles.add(libraryPuzzle);
                    changed = true;
                }
            }
        }
        if (changed) {
            activity.loadSelectedDetails();
            activity.adapter.notifyDataSetChanged();
        }
    }
}
