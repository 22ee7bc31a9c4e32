package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

/** "Use as avatar": asks the web API to make the puzzle the signed-in user's avatar. */
public final class SetAvatarListener extends ResultCallback2 implements View.OnClickListener {
    public final int puzzleId;
    public final LibraryPuzzle puzzle;
    public final Dialog dialog;
    public final MA activity;

    public SetAvatarListener(int puzzleId, LibraryPuzzle puzzle, Dialog dialog, MA activity) {
        this.puzzleId = puzzleId;
        this.puzzle = puzzle;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // the session's avatar change (AvatarHelper) stores the new avatar when the web API accepts it
        com.mimeno.jcross.AvatarHelper.changeAvatar(puzzleId, this);
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        if (result != NetTask.STATUS_OK && !NetTask.isCancelCode(result) && !activity.destroyed) {
            UApp.showToast(activity, NetTask.formatError(activity, text, result), true);
        }
    }
}
