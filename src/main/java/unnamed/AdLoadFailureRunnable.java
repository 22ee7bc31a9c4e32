package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class AdLoadFailureRunnable implements Runnable {
    public final AdLoadCallback owner;
    public final LoadAdError error;

    public AdLoadFailureRunnable(final AdLoadCallback owner, final LoadAdError error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        final UApp app = this.owner.app;
        app.adLoading = false;
        app.adShowPending = false;
        if (app.adWaitDialog != null) {
            app.adWaitDialog.dismiss();
            app.adWaitDialog = null;
        }
        String string = null;
        if (app.adActivity != null && app.adActivity.resumed) {
            if (this.error.getCode() == LoadAdError.ErrorCode.NO_FILL) {
                string = app.getString(R.string.ad_not_found);
            } else {
                string = app.getString(R.string.load_failed);
            }
            UApp.showMessage(app.adActivity, string, false);
        }
        app.adActivity = null;
        app.adCallback = null;
        app.adRequest = null;
        UApp.instance.logEvent("rwad_fl_" + this.error.getCode());
    }
}
