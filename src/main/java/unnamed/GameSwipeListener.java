/*
 * Maps swipe gestures on a swipe layout to side-panel animations on the game, and does nothing
 * while autoHide or isReadOnly is set.
 */
package unnamed;

import com.mimeno.jcross.GA;
import com.mimeno.views.LinearLayoutSwipe;

public final class GameSwipeListener extends LinearLayoutSwipe.OnSwipeListener {

    public final GA game;

    public GameSwipeListener(GA game) {
        this.game = game;
    }

    @Override
    public final void onSwipeLeft() {
        GA game = this.game;
        // A left swipe acts only in the vertical layout; right and up swipes act only when
        // verticalLayout is false, passing true and false respectively as the second argument.
        if (!game.autoHide && !game.isReadOnly && game.verticalLayout) {
            game.animateSidePanel(false, game.isNightMode);
        }
    }

    @Override
    public final void onSwipeRight() {
        GA game = this.game;
        if (!game.autoHide && !game.isReadOnly && !game.verticalLayout) {
            game.animateSidePanel(false, true);
        }
    }

    @Override
    public final void onSwipeUp() {
        GA game = this.game;
        if (!game.autoHide && !game.isReadOnly && !game.verticalLayout) {
            game.animateSidePanel(false, false);
        }
    }
}
