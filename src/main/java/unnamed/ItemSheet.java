package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * Small roles under one name (kind): 26 an entry of a toString helper's list of values (VariantHolder 21, DispatchRunnable 0:
 * value, next); 6 the listener of the preview-type buttons of the settings' dialog (SequentialExecutorWorker 17: a choice
 * closes the dialog); 23 the Play services update dialog that a PACKAGE_ADDED receiver closes (SequentialExecutorWorker).
 */
public class ItemSheet implements View.OnClickListener {
    public final int kind;
    public Object owner;
    public Object dialog;
    public Object value;
    public ItemSheet next;

    public ItemSheet(int kind, boolean unused) {
        this.kind = kind;
    }

    public ItemSheet(Object owner, int kind, Object dialog) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /** Closes the dialog of this role (kinds 6 and 23). */
    public void dismiss() {
        if (dialog instanceof Dialog) {
            ((Dialog) dialog).dismiss();
        }
    }
}
