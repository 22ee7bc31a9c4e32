/*
 * Dialog dismiss listener whose action picks the effect: action 0 tells MainActivity the sync
 * state changed, and any other value clears the activity's playGamesDialog reference.
 */
package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.MainActivity;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final MainActivity activity;
    public MainDismissListener(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void onDismiss(final DialogInterface dialog) {
        switch (this.action) {
            case 0:
                this.activity.onSyncStateChanged();
                break;
            default:
                this.activity.playGamesDialog = null;
                break;
        }
    }
}
