package unnamed;

import com.mimeno.jcross.MainActivity;

/**
 * A puzzle handed to the app while it was closed: the library opens to show it.
 */
public final class PendingPuzzleTask {
    public final MainActivity activity;

    public PendingPuzzleTask(MainActivity activity) {
        this.activity = activity;
    }

    public void execute() {
        activity.openGameScreen();
    }
}
