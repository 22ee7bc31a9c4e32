/*
 * The board's OpenGL surface, which passes touch and generic motion events to the animator of the
 * shared GlBoardView state.
 */
package unnamed;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.mimeno.jcross.GA;

/** The OpenGL surface of the board; touches go to the board's BoardAnimator. */
public final class GameGlView extends GLSurfaceView {
    public final GlBoardView state;

    public GameGlView(GlBoardView state, GA game) {
        super(game);
        this.state = state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until an animator is set, touches count as unhandled.
        return state.animator != null && state.animator.onTouch(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Falls back to the platform handler when the animator is missing or does not handle the
        // event.
        return state.animator != null && state.animator.onGenericMotion(event) || super.onGenericMotionEvent(event);
    }
}
