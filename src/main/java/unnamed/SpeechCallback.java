package unnamed;

/**
 * Runs when a creature's speech closes: 0 lets a quest target leave the map, 1 lets the fight go
 * on after a creature spoke at low health.
 */
public class SpeechCallback implements Runnable {
    public final BoardController controller;
    public final Actor actor;
    public final int kind;

    public SpeechCallback(BoardController controller, Actor actor, int kind) {
        this.controller = controller;
        this.actor = actor;
        this.kind = kind;
    }

    @Override
    public void run() {
        controller.speechShowing = false;
        controller.allyTurn = false;
        if (kind == 0) {
            actor.extra = 0;
            controller.removeUnit(actor);
        }
        controller.view.invalidateBoard();
    }
}
