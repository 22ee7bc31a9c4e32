package unnamed;

import android.app.Dialog;

/** Shows how far the move of downloaded maps into the database has got. */
public final class MigrationProgress implements Runnable {
    public final int done;
    public final int total;
    public final Dialog dialog;

    public MigrationProgress(int done, int total, Dialog dialog) {
        this.done = done;
        this.total = total;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (dialog != null && dialog.isShowing()) {
            dialog.setTitle(done + " / " + total);
        }
    }
}
