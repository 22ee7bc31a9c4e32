package unnamed;

import com.mimeno.jcross.GA;
import com.mimeno.views.LinearLayoutSwipe;

/** Swipes on the strip left by a hidden side panel bring the panel back (GameSwipeListener hides it). */
public final class SideSwipeListener extends LinearLayoutSwipe.OnSwipeListener {
    public final GA game;

    public SideSwipeListener(GA game) {
        this.game = game;
    }

    void show() {
        if (!game.autoHide && !game.isReadOnly) game.animateSidePanel(true, game.panelOnLeft);
    }

    @Override
    public void onSwipeLeft() {
        if (!game.panelOnLeft) show();
    }

    @Override
    public void onSwipeRight() {
        if (game.panelOnLeft) show();
    }

    @Override
    public void onSwipeUp() {
        if (game.verticalLayout) show();
    }

    @Override
    public void onSwipeDown() {
    }
}
