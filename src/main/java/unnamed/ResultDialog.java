package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

// Dialog for the game result; behavior depends on whether the puzzle is rated
// (in which case touches pass through to the rating widgets, otherwise a touch closes it).
// (The same dialog as g/GameModel$ShowResult's TouchDialog, joined here; kind 0 is the puzzle result.)
public final class ResultDialog extends Dialog {
    public final int kind;
    final boolean passTouchesToContent;

    public ResultDialog(int kind, Context context, boolean passTouchesToContent) {
        super(context);
        this.kind = kind;
        this.passTouchesToContent = passTouchesToContent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a rated puzzle, the rating widgets need touches, so normal dialog handling
        // applies.
        if (passTouchesToContent) {
            return super.onTouchEvent(event);
        }
        // Otherwise any touch closes the dialog, and the event is reported as unconsumed.
        dismiss();
        return false;
    }
}
