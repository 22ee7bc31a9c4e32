package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

/** Delayed steps of the game screen: 13 hides the background overlay after its slide, 24 resets the score bar. */
public final class TaskHelper implements Runnable {
    public final GA game;
    public final int kind;

    public TaskHelper(GA game, int kind) {
        this.game = game;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (game.boardView == null) return;
        if (kind == 13) {
            game.overlay.setVisibility(View.INVISIBLE);
        } else if (kind == 24) {
            game.updateHintBar(true, true, false, false);
        }
    }
}
