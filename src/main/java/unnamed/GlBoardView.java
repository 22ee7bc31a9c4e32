package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.mimeno.jcross.GA;

/**
 * The OpenGL board view (rendering setting 0): a GameGlView drawn by CrosswordRenderer. Frames
 * are rendered on request (render mode 0) through the two ModeChangeListener tasks.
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
    /** Raised when the board layout changes, so the renderer reloads the board texture; -1 before the first. */
    public int frameIndex = -1;
    public boolean paused;
    public boolean renderQueued;
    /** Size of the GL surface. */
    public int width;
    public int height;
    public int typeId;
    /** Cleared when the surface or the texture cache must be set up again on the GL thread. */
    public boolean surfaceHandled = true;
    public boolean cacheHandled = true;
    public boolean hasMarks;
    public boolean isSymmetric;
    public final boolean[] cellMarked = new boolean[2];

    /** Posts one render, collapsing requests made before it runs. */
    public void scheduleRender() {
        if (paused || handler == null || renderQueued) return;
        renderQueued = true;
        handler.post(primaryListener);
    }

    public void requestRender() {
        if (glView != null && !paused) glView.requestRender();
    }

    /** The surface size changed: the board layout follows and a frame is drawn. */
    public void refreshSurface() {
        surfaceHandled = false;
        frameIndex++;
        if (handler != null) handler.post(primaryListener);
    }

    @Override
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(primaryListener);
            handler.removeCallbacks(secondaryListener);
        }
        renderer = null;
        glView = null;
    }

    @Override
    public void onPause() {
        paused = true;
        if (glView != null) glView.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        if (glView != null) glView.onResume();
        scheduleRender();
    }

    @Override
    public void reloadFont() {
        cacheHandled = false;
        scheduleRender();
    }

    @Override
    public void onRefresh() {
        scheduleRender();
    }

    @Override
    public void updateStrokeWidths() {
        scheduleRender();
    }

    @Override
    public void clearBoardFlag() {
        frameIndex++;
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
        cacheHandled = false;
        scheduleRender();
    }

    @Override
    public void postRedraw() {
        scheduleRender();
    }

    @Override
    public void loadColorFilters() {
        cacheHandled = false;
        scheduleRender();
    }

    /** The GL board view of a game screen (BoardAnimator.createView, rendering setting 0). */
    public static GlBoardView create(BoardAnimator animator, GA activity) {
			GlBoardView state=new GlBoardView();
			state.frameIndex=-1;
			state.paused=false;
			state.primaryListener= new ModeChangeListener(state, 0);
			state.secondaryListener= new ModeChangeListener(state,1);
			state.game=activity;
			state.context = activity;
			state.animator=animator;
			state.handler=new Handler();
			GameGlView glState=new GameGlView(state,activity);
			state.glView=glState;
			state.renderer=new CrosswordRenderer(state);
			EglConfigChooser eglState=new EglConfigChooser();
			eglState.configSpec = new int[]{12324, 0, 12323, 0, 12322, 0, 12321, 0, 12325, 0, 12326, 0, 12344};
			eglState.configValue = new int[1];
			glState.setEGLConfigChooser(eglState);
			glState.setRenderer(state.renderer);
			// Mode 0 redraws only when a render is requested.
			glState.setRenderMode(0);
			return state;
    }
}
