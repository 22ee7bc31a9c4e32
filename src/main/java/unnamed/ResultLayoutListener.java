package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;

// Listener for the game-complete result dialog; moves the rating area between the
// wide and the narrow container when the visible window becomes wide enough for both.
// (From g/GameModel$ShowResult$LayoutListener.)
public final class ResultLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /** Last handled frame width. */
    int lastWidth;
    /** Last handled frame height. */
    int lastHeight;
    /** Title built lazily for the wide layout. */
    CharSequence cachedTitle;
    final ActionTask showResult;
    /** Parent Android View holding the movable view we will attach to new layout parents. */
    final View rootView;
    final View movableView;
    /** Title shown in the narrow layout. */
    final CharSequence plainTitle;
    /** Is current layout wide or not. */
    boolean isWideLayout;

    public ResultLayoutListener(ActionTask showResult, View rootView, View movableView, CharSequence plainTitle) {
        this.showResult = showResult;
        this.rootView = rootView;
        this.movableView = movableView;
        this.plainTitle = plainTitle;
        this.isWideLayout = false;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        // Uses the visible window frame, not the view's own size, so rotation and window resizes
        // are seen.
        rootView.getWindowVisibleDisplayFrame(r);
        int w = r.width();
        int h = r.height();
        // A zero dimension means the frame isn't ready; the last size stays unchanged so a later
        // pass retries.
        if (w == 0 || h == 0) {
            return;
        }
        // Global layout fires on every pass; an unchanged size skips the resource lookups and view
        // moves.
        if (w == lastWidth && h == lastHeight) {
            return;
        }
        GA game = showResult.game;
        int minWidth1 = (int) game.getResources().getDimension(R.dimen.result_main_width);
        int minWidth2 = (int) game.getResources().getDimension(R.dimen.result_side_width);
        int padding = (int) game.getResources().getDimension(R.dimen.result_margin);
        // Wide needs landscape and room for both columns plus a margin each side, e.g. main 300,
        // side 200, margin 16 gives w >= 532.
        boolean wide = w > h && w >= minWidth1 + minWidth2 + padding * 2;
        if (isWideLayout != wide) {
            // Layout changed
            isWideLayout = wide;
            // Swap containers
            ((ViewGroup) movableView.getParent()).removeView(movableView);
            LinearLayout container = (LinearLayout) rootView.findViewById(
                    isWideLayout ? R.id.wide_container : R.id.narrow_container);
            container.addView(movableView);
            // Reset correct title
            TextView tv = (TextView) rootView.findViewById(R.id.textMessage);
            // The wide title is built once and reused on later switches back to wide.
            if (isWideLayout && cachedTitle == null) {
                cachedTitle = GA.buildGameOverText(game, true, game.gameState, true, false, true);
            }
            tv.setText(isWideLayout ? cachedTitle : plainTitle);
            ViewGroup.LayoutParams lpParams = tv.getLayoutParams();
            // The title spans both columns in wide mode and only the main column otherwise.
            lpParams.width = isWideLayout ? minWidth1 + minWidth2 : minWidth1;
        }
        // Recorded for every handled size, including when the layout kind did not change.
        lastWidth = w;
        lastHeight = h;
    }
}
