package unnamed;

import com.mimeno.jcross.GA;

/** The bottom panel finished sliding in (kind 1): the palette bar or the skeleton bar settles. */
public final class LeaveListener implements Runnable {
    public final GA game;
    public final boolean colored;
    public final int kind;

    public LeaveListener(GA game, boolean colored, int kind) {
        this.game = game;
        this.colored = colored;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (game.boardView == null) return;
        game.onPanelShown(colored);
    }
}
