/*
 * Runs after one line of a quest dialog has been shown. It either asks the BoardController for the
 * next line, with the same actor, quest and highlight flag, or it finishes the exchange by
 * clearing the game's busy state and ending the turn.
 */
package unnamed;

/** Shows the next line of a quest dialog, or ends the speaker's turn after the last one. */
public class DialogContinuation implements Runnable {
    public final BoardController controller;
    public final boolean last;
    public final Quest quest;
    public final Actor actor;
    public final int index;
    public final boolean highlightAvatar;

    public DialogContinuation(BoardController controller, boolean last, Quest quest, Actor actor, int index, boolean highlightAvatar) {
        this.controller = controller;
        this.last = last;
        this.quest = quest;
        this.actor = actor;
        this.index = index;
        this.highlightAvatar = highlightAvatar;
    }

    @Override
    public void run() {
        if (!last) {
            controller.showDialog(index + 1, actor, quest, highlightAvatar);
        } else {
            // busyState goes back to 0 before endTurn(true, false) runs.
            controller.game.busyState = 0;
            controller.endTurn(true, false);
        }
    }
}
