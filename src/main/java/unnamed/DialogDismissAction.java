package unnamed;

import android.content.DialogInterface;

/**
 * The puzzle properties dialog closed (kind 8): its shared state is cleared.
 */
public final class DialogDismissAction implements DialogInterface.OnDismissListener {
    public final int kind;

    public DialogDismissAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AtomicHelperBase.dialogOpen = false;
        AtomicHelperBase.dialogView = null;
        AtomicHelperBase.dialog = null;
    }
}
