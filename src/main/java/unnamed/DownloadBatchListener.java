/*
 * Dismisses the dialog, then walks extraItems from start and adds up to count unstored puzzles to
 * allPuzzles, the queue that loadSelectedDetails then processes.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;

/** "Download the next n": queues the maps of the next puzzles of the list that are not stored yet. */
public final class DownloadBatchListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final int start;
    public final int count;

    public DownloadBatchListener(MA activity, Dialog dialog, int start, int count) {
        this.activity = activity;
        this.dialog = dialog;
        this.start = start;
        this.count = count;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        MA activity = this.activity;
        int queued = 0;
        // Example: start 10 and count 3 check items from index 10 onward until three are added or
        // the list ends. Non-puzzles, stored puzzles and ones already queued are skipped without
        // counting.
        for (int i = start; i < activity.extraItems.size() && queued < count; i++) {
            Object item = activity.extraItems.get(i);
            if (item instanceof LibraryPuzzle && !((LibraryPuzzle) item).isStored() && !activity.allPuzzles.contains(item)) {
                activity.allPuzzles.add(item);
                queued++;
            }
        }
        // This is called even when nothing was queued.
        activity.loadSelectedDetails();
    }
}
