package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.RatingBar;

import java.util.concurrent.atomic.AtomicBoolean;

// Saves the ratings entered in the result dialog, then closes the dialog.
// (From g/GameModel$ShowResult$RatingSubmitListener.)
public final class ResultOkListener implements View.OnClickListener {
    final ActionTask showResult;
    /** Whether the rating feature is enabled at all. */
    final boolean ratingEnabled;
    /** Parent Android View holding the rating widgets we will read from. */
    final View rootView;
    /** When set and {@link #blockedFlag} is true, the puzzle is rated -1 and discarded. */
    final boolean ratingBlocked;
    final AtomicBoolean blockedFlag;
    final Dialog dialog;

    public ResultOkListener(ActionTask showResult, boolean ratingEnabled, View rootView, boolean ratingBlocked,
                            AtomicBoolean blockedFlag, Dialog dialog) {
        this.showResult = showResult;
        this.ratingEnabled = ratingEnabled;
        this.rootView = rootView;
        this.ratingBlocked = ratingBlocked;
        this.blockedFlag = blockedFlag;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (ratingEnabled) {
            RatingBar ratingA = (RatingBar) rootView.findViewById(R.id.rating_main);
            RatingBar ratingB = (RatingBar) rootView.findViewById(R.id.rating_second);
            RatingBar ratingC = (RatingBar) rootView.findViewById(R.id.rating_third);
            // A blocked puzzle whose flag is set is rated -1 whatever stars were chosen; that -1
            // later trashes it.
            int finalRatingA = (this.ratingBlocked && blockedFlag.get()) ?
                    -1 : ratingA.getRating();
            GA game = showResult.game;
            // Five stars on a puzzle already in favourites is stored as 6.
            if (finalRatingA == 5 && UApp.instance.storage.favList.contains(game.gameState)) {
                finalRatingA = 6;
            }
            final int finalRatingB = ratingB.getRating();
            final int finalRatingC = ratingC.getRating();
            // Non-zero rating, save it
            if ((finalRatingA != 0 || finalRatingB != 0 || finalRatingC != 0) && game.gameState instanceof LibraryPuzzle) {
                // -1 counts as non-zero here, so a blocked puzzle is always saved before it is
                // trashed.
                UApp.instance.storage.setRate((LibraryPuzzle) game.gameState, finalRatingA, finalRatingB, finalRatingC);
                // The puzzle is trashed only after its rating has been saved.
                if (finalRatingA == -1) {
                    UApp.instance.storage.moveToTrash(game.gameState, game);
                }
            }
        }
        // Runs whether or not rating is enabled, so the button always closes the dialog.
        dialog.dismiss();
    }
}
