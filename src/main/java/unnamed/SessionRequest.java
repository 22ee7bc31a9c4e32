package unnamed;

/**
 * The request of the account and publish dialogs in flight, with its progress dialog.
 */
public final class SessionRequest {
    public Object dialog;
    public NetTask task;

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
