package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * The result dialog's comments button (rated puzzles): closes the result and opens the puzzle's
 * comments (GA.openComments).
 */
public final class ResultCommentsListener implements View.OnClickListener {
    final ActionTask showResult;
    final Dialog dialog;

    public ResultCommentsListener(ActionTask showResult, Dialog dialog) {
        this.showResult = showResult;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        showResult.game.openComments();
    }
}
