/*
 * Runs cleanup when a dialog closes, chosen by index: 0 detaches the holder's account-picker
 * result handler from its activity, and any other index cancels the request's pending task and
 * clears the request's dialog.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissListener3 implements DialogInterface.OnDismissListener {
    public final int index;
    public final PublishState holder;

    public DismissListener3(PublishState holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (index) {
            case 0:
                AccountPickerResultHandler r = holder.resultHandler;
                // Nothing is removed unless both the handler and the activity are set; the field
                // is then cleared, so a second dismiss does nothing.
                if (r != null && holder.activity != null) {
                    holder.activity.resultHandlers.remove(r);
                    holder.resultHandler = null;
                }
                break;
            default:
                SessionRequest data = holder.request;
                NetTask task = data.task;
                if (task != null) {
                    task.cancel();
                    data = holder.request;
                    data.task = null;
                }
                data.dialog = null;
                break;
        }
    }
}
