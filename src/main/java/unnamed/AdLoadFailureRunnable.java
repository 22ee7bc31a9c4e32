/*
 * Handles a failed rewarded-ad load. It clears the app's loading flags and any loading dialog.
 * Only when the reward activity is still resumed does it show a failure message. It then drops the
 * pending activity and callback and logs an event tagged with the error code.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class AdLoadFailureRunnable implements Runnable {
    public final RewardedLoadListener owner;
    public final LoadAdError error;

    public AdLoadFailureRunnable(final RewardedLoadListener owner, final LoadAdError error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        final UApp app = this.owner.app;
        app.rewardedLoading = false;
        app.rewardedPending = false;
        if (app.loadingDialog != null) {
            app.loadingDialog.dismiss();
            app.loadingDialog = null;
        }
        String string = null;
        if (app.rewardActivity != null && app.rewardActivity.resumed) {
            // NO_FILL gets its own message; every other error code shares the generic load-failure
            // text.
            if (this.error.getCode() == LoadAdError.ErrorCode.NO_FILL) {
                string = app.getString(R.string.ad_not_found);
            } else {
                string = app.getString(R.string.load_failed);
            }
            UApp.showMessage(app.rewardActivity, string, false);
        }
        app.rewardActivity = null;
        app.rewardCallback = null;
        UApp.instance.logEvent("rwad_fl_" + this.error.getCode());
    }
}
