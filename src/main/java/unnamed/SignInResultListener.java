package unnamed;

import android.view.View;

import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.UApp;

/**
 * The end of a Play Games sign-in started from the title screen's Play Games dialog
 * (ActionClickListener3 kind 4): the wait badge goes, the sign-in button takes clicks again and the
 * dialog's buttons follow the signed-in state; a signed-in user is remembered
 * (pref playgames_signin) and the achievements earned meanwhile are sent.
 */
public final class SignInResultListener {
    public final ActionClickListener3 owner;

    public SignInResultListener(ActionClickListener3 owner) {
        this.owner = owner;
    }

    public void onResult(boolean signedIn) {
        MainActivity activity = (MainActivity) owner.primary;
        View waitBadge = (View) owner.tertiary;
        waitBadge.clearAnimation();
        waitBadge.setVisibility(View.GONE);
        ((View) owner.secondary).setEnabled(true);
        ((ByteSource) owner.extra).setSignedIn(signedIn);
        UApp.instance.putBooleanPref("playgames_signin", signedIn);
        if (signedIn) {
            UApp.instance.logEvent("playgames_signed_in");
            UApp.instance.notifyNewAchievements();
        }
        if (activity.isFinishing()) {
            return;
        }
        activity.onSyncStateChanged();
    }
}
