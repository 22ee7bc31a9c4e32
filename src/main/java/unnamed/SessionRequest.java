package unnamed;

/**
 * The request of the account and publish dialogs in flight, with its progress dialog.
 */
public final class SessionRequest {
    public Object dialog;
    public NetTask task;

    /**
     * Takes the reply of {@code t}: false when the request was replaced or cancelled meanwhile;
     * otherwise the request is over and its progress dialog is closed.
     */
    public boolean finish(NetTask t) {
        if (task != t) {
            return false;
        }
        task = null;
        if (dialog != null) {
            ((android.app.Dialog) dialog).dismiss();
            dialog = null;
        }
        return true;
    }

    /** Cancels the request and closes its dialog. */
    public void reset() {
        NetTask t = task;
        task = null;
        if (t != null) {
            t.cancel();
        }
        Object d = dialog;
        dialog = null;
        if (d instanceof android.content.DialogInterface) {
            ((android.content.DialogInterface) d).dismiss();
        }
    }
}
