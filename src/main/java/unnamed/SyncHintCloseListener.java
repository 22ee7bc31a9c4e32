/*
 * A click on the close control hides the sync hint view through CloudSyncActivity.hideSyncHint,
 * passing true, the flag the class comment ties to a dismissal.
 */
package unnamed;

import android.view.View;

/**
 * Closing the sync hint counts as a dismissal (see CloudSyncActivity.hideSyncHint).
 */
public final class SyncHintCloseListener implements View.OnClickListener {
    public final CloudSyncActivity activity;
    public final View hintView;

    public SyncHintCloseListener(CloudSyncActivity activity, View hintView) {
        this.activity = activity;
        this.hintView = hintView;
    }

    @Override
    public void onClick(View v) {
        CloudSyncActivity.hideSyncHint(hintView, true);
    }
}
