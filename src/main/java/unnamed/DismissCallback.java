package unnamed;

import android.app.Dialog;

/** Closes the hero picker once a hero was picked (firstPick: the guild's first hero). */
public class DismissCallback implements Runnable {
    public final Dialog dialog;
    public final boolean firstPick;

    public DismissCallback(Dialog dialog, boolean firstPick) {
        this.dialog = dialog;
        this.firstPick = firstPick;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
