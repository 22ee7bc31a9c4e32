package unnamed;


import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The reply to an account request: a session reply (sign in, register, new password) is stored
 * and the listener told; an error is shown and, for account requests, the dialog reopens.
 */
public final class PublishStateListener extends ResultCallback2 {
    public final PublishState state;
    public final boolean allowDerefOnLogin;
    public final boolean async;
    public final boolean isLogin;

    public PublishStateListener(PublishState state, boolean allowDerefOnLogin, boolean async, boolean isLogin) {
        this.state = state;
        this.allowDerefOnLogin = allowDerefOnLogin;
        this.async = async;
        this.isLogin = isLogin;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        SessionRequest request = state.request;
        // a reply to a request that was replaced or cancelled is dropped
        if (request == null || !request.finish(task)) {
            return;
        }
        // The eighth argument of HermeticOverrides.sendRequest (allowDerefOnLogin) says the reply is a session to
        // store (sign in, register, new password); the ninth (isLogin) that an error reopens the account dialog
        // (as AccountFlow's storeSession and forcePassInvalidation). A reset request and a publish get the
        // puzzle info reply: 2 asks for the mailed code, 1 marks the puzzle published.
        if (result == NetTask.STATUS_OK && allowDerefOnLogin) {
            result = storeSession(data);
        } else if (result == NetTask.STATUS_OK && (state.screenMode == 3 || state.screenMode == 0)) {
            result = HermeticOverrides.readHeader(state, data, 0);
        }
        if (result == NetTask.STATUS_OK) {
            if (allowDerefOnLogin) {
                UApp.instance.logEvent(state.screenMode == 2 ? "sign_up" : "login");
                state.password = null;
                if (state.onUpdate != null) {
                    state.onUpdate.onChanged(true);
                }
            } else if (state.screenMode == 3 && state.dataLength == 2) {
                state.resetCodeNoticeHidden = false;
                HermeticOverrides.showLoginDialog(state, 4);
            } else if (state.screenMode == 0 && state.dataLength == 1 && state.puzzle != null) {
                HermeticOverrides.flushState(state);
                CustomDialog.showMessage(state.activity, state.activity.getString(R.string.upload_load_update_error));
            }
        } else if (async && !NetTask.isCancelCode(result) && !state.activity.isFinishing()) {
            // an account request's error reopens the account dialog once the message is closed
            if (isLogin) {
                new ProfileDialog(state, NetTask.formatError(state.activity, text, result));
            } else {
                CustomDialog.showMessage(state.activity, NetTask.formatError(state.activity, text, result));
            }
        }
    }

    /** user id, session token, name and avatar of the signed-in account */
    static int storeSession(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            if (dis.readInt() != 445454786) {
                return 1300;
            }
            if ((dis.readInt() & 0xFFFF) > 0) {
                return 1301;
            }
            int userId = dis.readInt();
            String token = dis.readUTF();
            String name = dis.readUTF();
            int avatar = dis.readInt();
            UApp app = UApp.instance;
            app.beginPrefBatch();
            app.putStringPref("user_session_id", String.valueOf(userId));
            app.putStringPref("user_session_token", token);
            app.putStringPref("user_session_name", name);
            app.putIntPref("user_avatar", avatar);
            app.commitPrefBatch();
            app.savedBytes = null;
            return NetTask.STATUS_OK;
        } catch (IOException e) {
            UApp.logException(e, false);
            return 1300;
        }
    }
}
