package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.mimeno.jcross.GA;

/** The game screen's root was laid out (kind 2): the board follows size changes. */
public final class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final GA game;
    // the root's size at the last call; a layout pass that keeps it changes nothing
    int lastWidth = -1, lastHeight = -1;

    public GlobalLayoutHandler(int kind, GA game) {
        this.kind = kind;
        this.game = game;
    }

    @Override
    public void onGlobalLayout() {
        if (game.boardView == null) return;
        View root = game.rootView;
        if (root.getWidth() == lastWidth && root.getHeight() == lastHeight) return;
        lastWidth = root.getWidth();
        lastHeight = root.getHeight();
        game.onLayoutChanged();
    }
}
