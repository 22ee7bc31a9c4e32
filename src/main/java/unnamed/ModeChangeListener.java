package unnamed;

/**
 * The two tasks of the OpenGL board view: code 0 renders one frame after stepping the board's
 * animations and, while some animation runs, schedules code 1, the animation tick, which renders
 * again.
 */
public final class ModeChangeListener implements Runnable {
    public final GlBoardView state;
    public final int code;

    public ModeChangeListener(GlBoardView state, int code) {
        this.state = state;
        this.code = code;
    }

    @Override
    public void run() {
        GlBoardView s = state;
        if (code != 0) {
            s.scheduleRender();
            return;
        }
        if (s.renderer == null || s.glView == null) return;
        s.renderQueued = false;
        int animationFlags = s.animator == null ? 0 : s.animator.advanceAnimation();
        s.glView.requestRender();
        // While the board animates, frames follow about every 16 ms.
        if (animationFlags != 0) {
            s.handler.removeCallbacks(s.secondaryListener);
            s.handler.postDelayed(s.secondaryListener, 16L);
        }
    }
}
