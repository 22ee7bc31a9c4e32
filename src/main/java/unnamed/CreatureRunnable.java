/*
 * Passes a confirmed recruit to the board controller as action 21, with actor given before other
 * in the handleTap call.
 */
package unnamed;

/** Confirmed: the actor recruits the other creature (action 21). */
public class CreatureRunnable implements Runnable {
    public final BoardController controller;
    public final Actor other;
    public final Actor actor;
    public final int kind;

    public CreatureRunnable(BoardController controller, Actor other, Actor actor, int kind) {
        this.controller = controller;
        this.other = other;
        this.actor = actor;
        this.kind = kind;
    }

    @Override
    public void run() {
        controller.handleTap(21, actor, other, null, true);
    }
}
