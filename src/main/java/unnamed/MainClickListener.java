package unnamed;

import android.view.View;

import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;

/**
 * Clicks on the title screen: 0 Play Games achievements, 1 Play Games leaderboard, 2 the account
 * button (the cloud dialog when signed in, else the sign-in dialog), 3 the title (replays the
 * intro animation, as onStart does once a day).
 */
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                PlayGamesHelper.showMessage(activity, R.string.achievements, 0);
                break;
            case 1:
                PlayGamesHelper.showMessage(activity, R.string.leaderboard_all_nonograms, 1);
                break;
            case 2:
                if (!activity.canHandleClick()) {
                    return;
                }
                if (HermeticOverrides.isLoggedIn()) {
                    activity.showUCloudDialog(activity.signInCallback);
                } else {
                    activity.onUserChanged();
                }
                break;
            case 3:
                activity.restartIntro();
                break;
        }
    }
}
