package unnamed;

/**
 * The two tasks of the OpenGL board view (GlBoardView). Code 0 copies the board into the
 * renderer's pending snapshot, which steps the board's animations, and requests a frame; while
 * an animation runs it posts code 1, the animation tick, which schedules code 0 again.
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
        CrosswordRenderer renderer = s.renderer;
        // Cleared by release(): a task posted before it does nothing.
        if (renderer == null || s.renderQueued) return;
        s.renderQueued = true;
        int animationFlags;
        // The GL thread swaps the snapshots under the same lock.
        synchronized (renderer.bufferLock) {
            animationFlags = renderer.pendingBoard.refreshFromGame();
        }
        renderer.isReady = true;
        renderer.isRendering = true;
        s.requestRender();
        // The lowest set bit picks the tick: bit 1 every 16 ms, bit 2 every 24 ms, bit 4 every
        // 166 ms. With none set no tick is posted until the next scheduleRender.
        long delay = (animationFlags & 1) != 0 ? 16L : (animationFlags & 2) != 0 ? 24L : (animationFlags & 4) != 0 ? 166L : 0L;
        if (delay != 0) {
            s.handler.removeCallbacks(s.secondaryListener);
            s.handler.postDelayed(s.secondaryListener, delay);
        }
    }
}
