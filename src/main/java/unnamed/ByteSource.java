package unnamed;

import android.view.View;

import com.mimeno.jcross.MainActivity;

/**
 * The buttons of the Play Games dialog: achievements and leaderboards need a signed-in player.
 */
public final class ByteSource {
    public final MainActivity activity;
    public final View signInButton;
    public final View achievementsButton;
    public final View leaderboardButton;
    public boolean signedIn;

    public ByteSource(MainActivity activity, View signInButton, View achievementsButton, View leaderboardButton) {
        this.activity = activity;
        this.signInButton = signInButton;
        this.achievementsButton = achievementsButton;
        this.leaderboardButton = leaderboardButton;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        achievementsButton.setEnabled(signedIn);
        leaderboardButton.setEnabled(signedIn);
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }
}
