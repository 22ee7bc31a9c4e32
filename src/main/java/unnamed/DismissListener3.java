package unnamed;

import android.content.DialogInterface;

public final class DismissListener3 implements DialogInterface.OnDismissListener {
    public final int index;
    public final ProfileState holder;

    public DismissListener3(ProfileState holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (index) {
            case 0:
                AccountPickerResultHandler r = holder.resultHandler;
                if (r != null && holder.activity != null) {
                    holder.activity.resultHandlers.remove(r);
                    holder.resultHandler = null;
                }
                break;
            default:
                ItemSheet data = holder.sheet;
                NetTask task = (NetTask) data.pendingTask;
                if (task != null) {
                    task.cancel();
                    data = holder.sheet;
                    data.pendingTask = null;
                }
                data.callback = null;
                break;
        }
    }
}
