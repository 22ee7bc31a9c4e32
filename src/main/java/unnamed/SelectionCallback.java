/*
 * Handles the reply to a map request by first checking that it belongs to the current task and
 * round, then parsing and storing the maps, and finally closing the round and notifying listeners.
 * With multiple set, the body is read as records of an int id, an int size and size bytes, and
 * each record is matched against the selection and passed to PuzzleLibrary.storeMap. Otherwise the
 * whole body is the map of the batch's first puzzle. A nonzero storeMap result or a parse error
 * turns the final result away from STATUS_OK.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The answer to SelectionActions' request: one map, or for several ids a run of id, length and map.
 * Each map is stored; the round ends and the listeners hear which puzzles were in it.
 */
public final class SelectionCallback extends ResultCallback2 {
    public final SelectionActions actions;
    public final boolean multiple;
    public final ArrayList batch;

    public SelectionCallback(SelectionActions actions, boolean multiple, ArrayList batch) {
        this.actions = actions;
        this.multiple = multiple;
        this.batch = batch;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        SelectionActions actions = this.actions;
        ArrayList selection = actions.selection;
        // an answer to a replaced request, or to a round that was dropped, is discarded
        if (task != actions.task || selection.isEmpty()) {
            selection.clear();
            actions.task = null;
            return;
        }
        if (result == NetTask.STATUS_OK) {
            if (multiple) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    while (in.available() > 0) {
                        int id = in.readInt();
                        // An id of 0 ends the records even if bytes remain.
                        if (id == 0) {
                            break;
                        }
                        int size = in.readInt();
                        // A negative size, or one larger than the bytes left, is treated as a
                        // broken reply before any array is allocated or read.
                        if (size < 0 || size > in.available()) {
                            throw new IOException("invalid map size");
                        }
                        byte[] map = new byte[size];
                        in.readFully(map);
                        for (int i = 0; i < selection.size(); i++) {
                            LibraryPuzzle puzzle = (LibraryPuzzle) selection.get(i);
                            if (puzzle.id == id) {
                                // The matched puzzle leaves the selection, so a repeated id is not
                                // stored twice. The bytes of an id not in the selection are
                                // consumed and skipped.
                                selection.remove(i);
                                int stored = PuzzleLibrary.storeMap(puzzle, map);
                                // A failing store keeps its code as the result, so the round
                                // reports unfinished while the remaining records are still read.
                                if (stored != 0) {
                                    result = stored;
                                }
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Truncated data or a bad size gives 1300, and maps stored before the error
                    // stay stored.
                    result = 1300;
                }
            } else {
                result = PuzzleLibrary.storeMap((LibraryPuzzle) batch.get(0), data);
            }
        }
        // Both outcomes empty the round, free the task slot and drop any scheduled round before
        // notifying, so listeners see finished only when the result stayed STATUS_OK.
        selection.clear();
        actions.task = null;
        actions.cancelScheduled();
        actions.notifyFinished(result == NetTask.STATUS_OK, batch);
    }
}
