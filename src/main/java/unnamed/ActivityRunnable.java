package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.mimeno.jcross.MA;

/**
 * Deferred steps of the library screen. Kind 0 refreshes the progress line; kind 1 shows a wait
 * dialog while a requested puzzle is still downloading (cancelling it cancels the request).
 */
public final class ActivityRunnable implements Runnable, DialogInterface.OnCancelListener {
    public final MA activity;
    public final int kind;

    public ActivityRunnable(MA activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MA activity = this.activity;
        if (kind == 0) {
            activity.updateProgressAndCount();
            return;
        }
        if (activity.destroyed || activity.dialogTask == null || activity.progressDialog != null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setOnCancelListener(this);
        activity.progressDialog = dialog;
        dialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.progressDialog = null;
        activity.detailPuzzle = null;
        NetTask task = activity.dialogTask;
        if (task != null) {
            task.cancel();
        }
    }
}
