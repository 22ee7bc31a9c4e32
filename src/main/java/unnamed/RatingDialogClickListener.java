/*
 * When withRatings is set, saves up to three puzzle ratings from the dialog's rating bars, then
 * dismisses the dialog in every case.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.RatingBar;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RatingDialogClickListener implements View.OnClickListener {
    public final ActionTask owner;
    public final boolean withRatings;
    public final View dialogView;
    public final boolean allowSkip;
    public final AtomicBoolean cancelled;
    public final ResultDialog dialog;

    public RatingDialogClickListener(final ActionTask owner, final boolean withRatings, final View view, final boolean allowSkip, final AtomicBoolean cancelled, final ResultDialog dialog) {
        this.owner = owner;
        this.withRatings = withRatings;
        this.dialogView = view;
        this.allowSkip = allowSkip;
        this.cancelled = cancelled;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        // game supplies the puzzle state and the singleRating flag used below.
        final GA game = this.owner.game;
        if (this.withRatings) {
            final View dialogView = this.dialogView;
            final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.rating1);
            final RatingBar ratingBar2 = (RatingBar) dialogView.findViewById(R.id.rating2);
            final RatingBar ratingBar3 = (RatingBar) dialogView.findViewById(R.id.rating3);
            int rating;
            // A skip-allowed dialog whose cancelled flag is set records -1 instead of the first
            // bar's value.
            if (this.allowSkip && this.cancelled.get()) {
                rating = -1;
            }
            else {
                rating = ratingBar.getRating();
            }
            int n = rating;
            // A 5 for a puzzle already in the favorites list is saved as 6.
            if (rating == 5) {
                n = rating;
                if (UApp.instance.library.favList.contains(game.gameState)) {
                    n = 6;
                }
            }
            int rating2;
            // When singleRating is set, the second and third ratings are saved as 0.
            if (game.singleRating) {
                rating2 = 0;
            }
            else {
                rating2 = ratingBar2.getRating();
            }
            int rating3;
            if (game.singleRating) {
                rating3 = 0;
            }
            else {
                rating3 = ratingBar3.getRating();
            }
            // When all three ratings are 0, nothing is saved.
            if (n != 0 || rating2 != 0 || rating3 != 0) {
                UApp.instance.library.setRate((LibraryPuzzle)game.gameState, n, rating2, rating3);
                // -1 saves the rating and then moves the puzzle to trash. For example, a cancelled
                // skip with single rating saves -1, 0, 0 and trashes the puzzle.
                if (n == -1) {
                    UApp.instance.library.moveToTrash(game.gameState, game);
                }
            }
        }
        // This runs even without ratings, so every click closes the dialog.
        this.dialog.dismiss();
    }
}
