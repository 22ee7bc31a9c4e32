package unnamed;

import android.view.View;

/**
 * The view that shows the board (BoardAnimator.overlay): GlBoardView draws it with OpenGL through
 * CrosswordRenderer, PuzzleRenderer with a Canvas (rendering setting 1 and 2).
 */
public interface BoardView {
    void release();

    void onPause();

    void onResume();

    /** The board font changed. */
    void reloadFont();

    /** Draw the board again. */
    void onRefresh();

    /** The cell size changed. */
    void updateStrokeWidths();

    /** The board layout changed: cached board images are rebuilt on the next frame. */
    void clearBoardFlag();

    /** Loads the shared drawing resources, once the view is attached. */
    void loadGradients();

    /** Invalidates the view on the UI thread. */
    void invalidateView();

    int getHeight();

    View getView();

    int getWidth();

    /** Uses background picture index of GA.backgroundFiles. */
    void loadBackground(int index);

    /** Requests a redraw from any thread. */
    void postRedraw();

    /** The theme colours changed. */
    void loadColorFilters();
}
