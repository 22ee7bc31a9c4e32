package unnamed;

import android.widget.CompoundButton;

import com.mimeno.jcross.UApp;

/**
 * The auto sync switch of the cloud dialog (kind 2): the pref follows the user's change, and
 * switching on syncs at once.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final EmailSyncDialog dialog;

    public CheckedChangeDispatcher(int kind, EmailSyncDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (dialog.autoSwitchLock) {
            return;
        }
        UApp.instance.putBooleanPref("auto_sync", checked);
        if (checked) {
            dialog.activity.syncIfNeeded(false, true, false);
        }
        dialog.updateSyncStatus();
    }
}
