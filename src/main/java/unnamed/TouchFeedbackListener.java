/*
 * Dims a view to 60% opacity on press and restores it on release or cancel.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** Dims a view while it is pressed. */
public final class TouchFeedbackListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.6F);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1.0F);
        }
        // Returning false leaves the event to the view's own click and touch handling.
        return false;
    }
}
