package unnamed;

/**
 * The answer to the e-mail change of the account dialog (EmailSyncDialog.submitEmail, op chemail): on
 * success the new address is shown and kept as the known one; otherwise the error takes its place.
 * The answer is dropped once the dialog is closed.
 */
public final class EmailResponseCallback extends ResultCallback2 {
    public final EmailSyncDialog dialog;
    public final int kind;
    public final String email;

    public EmailResponseCallback(EmailSyncDialog dialog, int kind, String email) {
        this.dialog = dialog;
        this.kind = kind;
        this.email = email;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        EmailSyncDialog dialog = this.dialog;
        if (dialog.dialog == null || !dialog.dialog.isShowing()) {
            return;
        }
        if (result == NetTask.STATUS_OK) {
            dialog.lastEmail = email;
            dialog.txtStatus.setText(email);
        } else {
            dialog.txtStatus.setText(NetTask.formatError(dialog.activity, text, result));
        }
    }
}
