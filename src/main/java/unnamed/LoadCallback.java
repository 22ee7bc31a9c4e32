/*
 * Handles each finished download for the library screen MA, branching on kind. The list branch
 * clears the running list task and the spinner count, merges and saves the list, then refreshes
 * the rows or shows an error. The map branch dismisses the wait dialog and stores each returned
 * map against the queued puzzle it belongs to. It then opens the puzzle being shown once its map
 * is stored, and requests the next batch while the queue still holds puzzles. The activity's
 * allPuzzles queue is the shared state, and entries leave it as their maps are stored.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Results of the library's downloads. Kind 0 is the puzzle list (UApp.listServer): it is merged
 * into the downloaded category and saved. Kind 1 is the maps of the queued puzzles
 * (MA.allPuzzles): one map for a single id (UApp.detailsServer), or for a batch
 * (UApp.batchDetailsServer) a sequence of id, length and map; each map is stored.
 */
public final class LoadCallback extends ResultCallback2 {
    public final MA activity;
    /** A list the user asked for, or a batch of maps. */
    public final boolean flag;
    public final int kind;

    public LoadCallback(MA activity, boolean flag, int kind) {
        this.activity = activity;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        MA activity = this.activity;
        if (kind == 0) {
            activity.dwlListTask = null;
            // The count is only decremented while positive, and the avatar spinner hides only when
            // it reaches zero, so overlapping list loads keep it visible.
            if (activity.activeLoads > 0 && --activity.activeLoads == 0 && activity.avatarView != null) {
                activity.avatarView.clearAnimation();
                activity.avatarView.setVisibility(View.GONE);
            }
            // Starts as the network status; after a good download it is replaced by the sync
            // result, so 0 means the list was both fetched and merged.
            int code = result;
            if (result == NetTask.STATUS_OK && data != null) {
                code = UApp.instance.library.syncDwlList(new FontCallback(data), false, false, new SyncFlags());
                if (code == 0) {
                    PuzzleLibrary.saveDwlList();
                    UApp.instance.putPrefLong("last_dwllist_time", System.currentTimeMillis());
                }
            }
            if (code == 0) {
                activity.refreshList2();
            } else if (flag && !NetTask.isCancelCode(code) && !activity.destroyed) {
                UApp.showToast(activity, NetTask.formatError(activity, text, code), true);
            }
            return;
        }
        activity.dialogTask = null;
        Dialog wait = activity.progressDialog;
        if (wait != null) {
            wait.dismiss();
            activity.progressDialog = null;
        }
        ArrayList queue = activity.allPuzzles;
        // Any failed map download drops the whole queue and the pending detail puzzle, so nothing
        // is retried automatically.
        if (result != NetTask.STATUS_OK || data == null) {
            queue.clear();
            activity.detailPuzzle = null;
            if (!NetTask.isCancelCode(result) && !activity.destroyed) {
                UApp.showToast(activity, NetTask.formatError(activity, text, result), true);
            }
            activity.refreshList2();
            return;
        }
        if (!flag) {
            // A single map belongs to the head of the queue, the puzzle that was requested.
            if (!queue.isEmpty()) {
                store((LibraryPuzzle) queue.remove(0), data);
            }
        } else {
            int before = queue.size();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each record is an int id, an int length, then that many map bytes; a truncated
                // record makes readFully throw, which is logged and ends parsing. Ids not in the
                // queue are read and skipped.
                while (in.available() > 0) {
                    int id = in.readInt();
                    byte[] map = new byte[in.readInt()];
                    in.readFully(map);
                    for (int i = 0; i < queue.size(); i++) {
                        LibraryPuzzle puzzle = (LibraryPuzzle) queue.get(i);
                        if (puzzle.id == id) {
                            queue.remove(i);
                            store(puzzle, map);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                UApp.logException(e, false);
            }
            // If no record matched a queued puzzle, the queue is emptied, otherwise the check
            // below would request the same batch again.
            if (queue.size() == before) {
                queue.clear();
            }
        }
        LibraryPuzzle shown = activity.detailPuzzle;
        if (shown != null && shown.isStored()) {
            activity.detailPuzzle = null;
            activity.openMap(shown, false);
        }
        activity.adapter.notifyDataSetChanged();
        // Requests the next batch while queued puzzles remain.
        if (!queue.isEmpty()) {
            activity.loadSelectedDetails();
        }
    }

    /**
     * A failed store is only logged; the puzzle has already left the queue and is not retried
     * here.
     */
    private void store(LibraryPuzzle puzzle, byte[] map) {
        int code = PuzzleLibrary.storeMap(puzzle, map);
        if (code != 0) {
            UApp.logException(new IOException("store map " + puzzle.id + ": " + code), false);
        }
    }
}
