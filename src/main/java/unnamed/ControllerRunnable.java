package unnamed;

/** Lets the fight go on once a dialog the controller opened (12: an object's puzzle) closes. */
public class ControllerRunnable implements Runnable {
    public final int kind;
    public final BoardController controller;

    public ControllerRunnable(int kind, BoardController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.allyTurn = false;
        controller.resetTurnState();
    }
}
