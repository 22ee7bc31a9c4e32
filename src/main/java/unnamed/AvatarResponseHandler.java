/*
 * Post-processes an avatar-change response. It clears the changing flag, checks the reply body,
 * invalidates the cached avatar on success and forwards the possibly rewritten result to an
 * optional delegate.
 */
package unnamed;

import com.mimeno.jcross.AvatarHelper;
import com.mimeno.jcross.UApp;

public final class AvatarResponseHandler extends ResultCallback2 {
    public final int userId;
    public final ResultCallback2 delegate;

    public final void onResponse(NetTask task, int errorCode, byte[] otherBytes, String textString) {
        AvatarHelper.avatarChanging = false;
        if (errorCode == 0) {
            // A success needs a non-null, non-empty body whose first byte is positive; for
            // example, body {0} turns code 0 into 1300.
            if (otherBytes.length < 1 || otherBytes[0] <= 0) {
                errorCode = 1300;
            } else {
                UApp.instance.invalidateCache(this.userId, "user_avatar");
            }
        }

        if (this.delegate != null) {
            this.delegate.onResponse(task, errorCode, otherBytes, textString);
        }
    }

    public AvatarResponseHandler(int userId, ResultCallback2 delegate) {
        this.userId = userId;
        this.delegate = delegate;
    }
}
