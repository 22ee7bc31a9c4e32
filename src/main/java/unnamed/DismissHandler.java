/*
 * Dismiss listener that either reports a closed dialog to the app (kind 2) or acts on a filter
 * dialog. For the filter case it saves the settings unless they are marked dirty, then decides,
 * from whether they are default or changed since the last save, whether to unpin the filter and
 * renavigate the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final MA activity;
    public final FilterSettingsBinder fs;
    public final boolean isIndependent;

    /** Kind 2: a guild dialog (the cauldron's throw dialog) closed: the app's open-dialog count drops. */
    public int kind = -1;

    /**
     * This constructor leaves activity and settings null and is meant for kind 2.
     */
    public DismissHandler(int kind) {
        this.kind = kind;
        this.activity = null;
        this.fs = null;
        this.isIndependent = false;
    }

    public DismissHandler(MA activity, FilterSettingsBinder f, boolean b) {
        this.activity = activity;
        fs = f;
        isIndependent = b;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (kind == 2) {
            UApp.instance.onDialogDismissed();
            return;
        }
        // Dirty settings skip both the save and any navigation.
        if (fs.dirty) return;
        fs.saveSettings(false);

        final FilterSettings current = fs.settings;
        final MA activity = this.activity;
        // An independent dialog navigates to page 2 only when the settings changed since the last
        // save.
        if (isIndependent) {
            if (current.differsFrom(fs.savedSettings)) {
                int page = MA.pendingPage;
                activity.navigateTo(2, null, 2);
            }
        } else {
            // Default settings unpin an active filter, persist FILTER_PINNED as false and reload
            // the current filter when the activity is interactive or hidden.
            if (current.isDefault()) {
                if (activity.active) {
                    activity.active = false;
                    UApp.instance.setPrefBool("FILTER_PINNED", false);

                    if (activity.isInteractive() || activity.isHiddenState())
                        activity.navigateTo(activity.currentFilterIndex, null, 2);
                }
            } else if (fs.settings.differsFrom(fs.savedSettings)) {
                // Changed non-default settings reload the current filter only while it is pinned
                // and interactive.
                if (activity.active && activity.isInteractive())
                    activity.navigateTo(activity.currentFilterIndex, null, 2);
            }
        }
    }
}
