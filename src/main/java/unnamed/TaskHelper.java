package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

/**
 * Delayed steps of the game screen: 24 resets the score bar after its animation, 5 advances a
 * tutorial step that waited for the blinking item (only if the step, value, is still current),
 * 9 brings the collapsed tutorial hint back.
 */
public final class TaskHelper implements Runnable {
    public final GA game;
    public final int kind;
    public final int value;

    public TaskHelper(GA game, int kind) {
        this(game, kind, 0);
    }

    public TaskHelper(GA game, int kind, int value) {
        this.game = game;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (game.boardView == null) return;
        switch (kind) {
            case 5:
                if (game.colorIndex == value) game.nextTutorialStep(false);
                break;
            case 9:
                if (game.hintDialog != null) game.hintDialog.animateSlide(true);
                break;
            case 24:
                game.updateHintBar(true, true, false, false);
                break;
            default:
                break;
        }
    }
}
