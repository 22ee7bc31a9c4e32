package unnamed;

import android.view.ViewTreeObserver;

import com.mimeno.jcross.GA;

/** The game screen's root was laid out (kind 2): the board follows size changes. */
public final class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final GA game;

    public GlobalLayoutHandler(int kind, GA game) {
        this.kind = kind;
        this.game = game;
    }

    @Override
    public void onGlobalLayout() {
        if (game.boardView == null) return;
        game.onLayoutChanged();
    }
}
