package unnamed;

import com.mimeno.jcross.UApp;

/**
 * Runs the action the app keeps for the next resumed screen.
 */
public final class DelayedTask implements Runnable {
    public final UApp app;
    public final int kind;

    public DelayedTask(UApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void run() {
        Runnable action = app.pendingAction;
        if (action != null && app.returnCount == 0) {
            app.pendingAction = null;
            action.run();
        }
    }
}
