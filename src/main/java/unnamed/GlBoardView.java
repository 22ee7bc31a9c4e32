package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.mimeno.jcross.GA;

/**
 * The OpenGL board view (rendering setting 0, built by BoardAnimator.createView): a GameGlView
 * drawn by CrosswordRenderer. Frames are rendered on request (render mode 0): the task of
 * ModeChangeListener code 0 copies the board into the renderer's pending snapshot and requests a
 * frame; while animations run, code 1 posts it again.
 */
public final class GlBoardView implements BoardView {
    public GA game;
    public Context context;
    public BoardAnimator animator;
    public Handler handler;
    public GameGlView glView;
    public CrosswordRenderer renderer;
    public ModeChangeListener primaryListener;
    public ModeChangeListener secondaryListener;
    /** Background picture index (GA.backgroundFiles); -1 before the first. */
    public volatile int frameIndex = -1;
    public volatile boolean paused;
    /** Set by the render task; several scheduleRender calls before it runs give one frame. */
    public volatile boolean renderQueued;
    /** Size of the GL surface. */
    public int width;
    public int height;
    /** Raised when the board picture changes, so the renderer rebuilds its preview texture. */
    public volatile int typeId;
    /** Cleared when the background picture or the clue fonts must be set up again on the GL thread. */
    public volatile boolean surfaceHandled = true;
    public volatile boolean cacheHandled = true;

    /** Posts one render task; the tasks posted before it runs render once. */
    public void scheduleRender() {
        renderQueued = false;
        if (handler != null) handler.post(primaryListener);
    }

    public void requestRender() {
        if (glView != null && !paused) glView.requestRender();
    }

    /** The surface size changed (GL thread): the next frame follows the new size. */
    public void refreshSurface() {
        scheduleRender();
    }

    @Override
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(primaryListener);
            handler.removeCallbacks(secondaryListener);
        }
        renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        if (glView != null) glView.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        // After release() the renderer is null, so the surface is not resumed.
        if (renderer != null && glView != null) glView.onResume();
        scheduleRender();
    }

    @Override
    public void reloadFont() {
        cacheHandled = false;
        scheduleRender();
    }

    @Override
    public void onRefresh() {
        // The background picture may have changed: it is uploaded again.
        surfaceHandled = false;
        scheduleRender();
    }

    @Override
    public void updateStrokeWidths() {
        scheduleRender();
    }

    @Override
    public void clearBoardFlag() {
        typeId++;
        scheduleRender();
    }

    @Override
    public void loadGradients() {
        scheduleRender();
    }

    @Override
    public void invalidateView() {
        scheduleRender();
    }

    @Override
    public int getHeight() {
        return glView == null ? 0 : glView.getHeight();
    }

    @Override
    public View getView() {
        return glView;
    }

    @Override
    public int getWidth() {
        return glView == null ? 0 : glView.getWidth();
    }

    @Override
    public void loadBackground(int index) {
        frameIndex = index;
        scheduleRender();
    }

    @Override
    public void postRedraw() {
        scheduleRender();
    }

    @Override
    public void loadColorFilters() {
        scheduleRender();
    }
}
