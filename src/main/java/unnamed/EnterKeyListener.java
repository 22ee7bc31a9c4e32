package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

/** The Enter key of a dialog's text field runs the dialog's task and closes the dialog. */
public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public final Runnable task;
    public final CustomDialog dialog;
    public final int kind;

    public EnterKeyListener(Runnable task, CustomDialog dialog, int kind) {
        this.task = task;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        task.run();
        dialog.dismiss();
        return true;
    }
}
