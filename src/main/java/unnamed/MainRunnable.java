package unnamed;

import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * Actions of the title screen: 0 new game (the puzzle library with the continue entry), 1 after
 * the first-run question (counts the start for the review prompt), 2 the sync hint for a user
 * who is not signed in, 3 the guild screen finished, 4 the guild screen could not open.
 */
public final class MainRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.openGameScreen();
                break;
            case 1:
                UApp.maybeAskForReview(activity);
                break;
            case 2:
                activity.showSyncHint(activity.findViewById(R.id.syncHintHolder), activity.accountText, activity.rootView);
                break;
            case 3:
                activity.onRefreshRequested();
                break;
            case 4:
                UApp.showToastRes(activity, R.string.load_failed, false);
                break;
        }
    }
}
