package unnamed;

import android.window.OnBackInvokedCallback;

/**
 * The system back gesture (API 33+) goes to the activity's handleBack.
 */
public final class BackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final BaseActivity activity;

    public BackCallback(int kind, BaseActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
