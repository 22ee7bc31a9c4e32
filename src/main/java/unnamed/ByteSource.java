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
    /** Library roles of this name (emoji2 metadata: CodepointTable; WorkManager progress dao: TaskRunner 6); unused here. */
    public Object root, dao, database;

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

    /** Library role of the name (a provider of the source): itself. */
    public Object get() {
        return this;
    }
}
