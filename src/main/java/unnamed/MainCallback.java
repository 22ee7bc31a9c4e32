package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.MainActivity;

/**
 * Dismissals on the title screen: 0 the guild screen (the title refreshes its score), 1 the Play
 * Games dialog.
 */
public final class MainCallback implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int kind;

    public MainCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 0) {
            activity.onRefreshRequested();
        } else {
            activity.playGamesDialog = null;
        }
    }
}
