package unnamed;

import android.widget.TextView;

import com.mimeno.jcross.MA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** The web API's details of a downloaded puzzle (its publication time, an int) shown in the info dialog. */
public final class PuzzleInfoCallback extends ResultCallback2 {
    public final MA activity;
    public final InfoDialog dialog;
    public final LibraryPuzzle puzzle;
    public final TextView view;

    public PuzzleInfoCallback(MA activity, InfoDialog dialog, LibraryPuzzle puzzle, TextView view) {
        this.activity = activity;
        this.dialog = dialog;
        this.puzzle = puzzle;
        this.view = view;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        if (result != NetTask.STATUS_OK || data == null || !dialog.isShowing()) {
            return;
        }
        try {
            int time = new DataInputStream(new ByteArrayInputStream(data)).readInt();
            activity.fillMapInfo(puzzle, view, time, null);
        } catch (IOException e) {
            // a short answer leaves the line as it is
        }
    }
}
