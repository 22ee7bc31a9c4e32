package unnamed;

import android.app.Dialog;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

/**
 * Before a puzzle is published the server is asked whether the signed-in author may publish
 * (op "check" on the author endpoint, with the session). A reply whose first byte is 0 lets the
 * publish dialog follow; any other first byte means the author is blocked, and the blocked message
 * is shown instead. Errors are shown as for the other account requests.
 */
public class AuthorCheckCallback extends ResultCallback2 {
    PublishState state;

    public AuthorCheckCallback() {
    }

    /** Starts the check of the puzzle's author; the unused argument is kept for the callers' shape. */
    public static void check(BaseActivity activity, Object unused, PublishState state, AuthorCheckCallback callback) {
        callback.state = state;
        ArrayList<FormField> params = new ArrayList<>();
        params.add(new FormField("op", "check"));
        HermeticOverrides.addSessionParams(params, true);
        if (state.request == null) {
            state.request = new SessionRequest();
        }
        Dialog progress = CustomDialog.createProgress(activity, activity.getString(R.string.Processing), true);
        state.request.dialog = progress;
        state.request.task = NetTask.start2(UApp.authorActionUrl, params, null, null, callback);
        progress.show();
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        SessionRequest request = state.request;
        if (request == null || !request.finish(task)) {
            return;
        }
        if (state.activity.isFinishing() || NetTask.isCancelCode(result)) {
            return;
        }
        if (result != NetTask.STATUS_OK) {
            CustomDialog.showMessage(state.activity, NetTask.formatError(state.activity, text, result));
            return;
        }
        boolean ok = data != null && data.length > 0 && data[0] == 0;
        if (!ok) {
            CustomDialog.showMessage(state.activity, state.activity.getString(R.string.msgAuthorBlocked) + "\n"
                    + state.activity.getString(R.string.msgAuthorBlockedHint));
        }
        onResult(state, ok);
    }

    public void onResult(PublishState state, boolean authorOk) {
        if (authorOk) {
            state.authorChecked = true;
            HermeticOverrides.showPublishDialog(state);
        }
    }
}
