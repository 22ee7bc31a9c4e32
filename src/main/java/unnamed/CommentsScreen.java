package unnamed;

import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The comments of a downloaded puzzle, or with no puzzle the recent comments of all puzzles, as
 * the web API's comments page sends them (UTF-8 text), shown in a dialog.
 */
public final class CommentsScreen extends ResultCallback2 {
    public final MA activity;

    public CommentsScreen(MA activity) {
        this.activity = activity;
    }

    /** puzzle null asks for the recent comments; filter is the list the screen was opened from. */
    public static void show(MA activity, LibraryPuzzle puzzle, boolean recent, String user, String text, int filter,
            MultiRoleAdapter first, DelegatingAdapter second) {
        ArrayList<FormField> form = new ArrayList<>();
        if (puzzle != null) {
            form.add(new FormField("id", String.valueOf(puzzle.id)));
        }
        form.add(new FormField("recent", recent ? "1" : "0"));
        form.add(new FormField("uid", UApp.getUid()));
        NetTask.start2(new ServerConfig(0, UApp.apiHost() + "/ujc/getcomments6.php"), form, null, null,
                new CommentsScreen(activity));
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        if (activity.destroyed) {
            return;
        }
        if (result != NetTask.STATUS_OK || data == null) {
            if (!NetTask.isCancelCode(result)) {
                UApp.showToast(activity, NetTask.formatError(activity, text, result), true);
            }
            return;
        }
        CustomDialog dialog = new CustomDialog(activity);
        TextView view = new TextView(activity);
        view.setText(new String(data, StandardCharsets.UTF_8));
        dialog.setContent(1, view, true);
        dialog.addButtonRes(R.string.Ok, null);
        dialog.show(true);
    }
}
