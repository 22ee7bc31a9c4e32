package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;

// Listener called when the result dialog is closed.
// (From g/GameModel$ShowResult$DialogDismissListener; the guild reward dialog of that version,
// g/ResultDialog, belongs to the other set and is not shown from here.)
public final class ResultDismissListener implements DialogInterface.OnDismissListener {
    final ActionTask showResult;
    /** A listener we registered on the layout; note that in some cases it may already be dead. */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /** Parent Android View the layout listener was added to. */
    final View rootView;
    /** The score of the puzzle, with the guild points it earned; otherwise null. */
    final PuzzleScore pendingRecipe;
    /** The guild state before the reward, as the cloud upload received it. */
    final Object saveState;
    final UnlockContext achievementContext;

    public ResultDismissListener(ActionTask showResult, ViewTreeObserver.OnGlobalLayoutListener layoutListener,
                                 View rootView, PuzzleScore pendingRecipe, Object saveState,
                                 UnlockContext achievementContext) {
        this.showResult = showResult;
        this.layoutListener = layoutListener;
        this.rootView = rootView;
        this.pendingRecipe = pendingRecipe;
        this.saveState = saveState;
        this.achievementContext = achievementContext;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The listener exists only when rating was enabled, and a dead observer throws on removal,
        // hence both checks.
        if (layoutListener != null && rootView.getViewTreeObserver().isAlive()) {
            // A global layout listener is still active
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Cleared on every dismissal.
        UApp app = UApp.instance;
        app.pendingStats = null;
        app.pendingQuest = null;
        app.pendingResult = null;
        GA game = showResult.game;
        if (game.boardView != null) {
            // The level UI is reset: the finished board stays with its continue buttons.
            game.updateHud();
            game.refreshLayout();
        }
    }
}
