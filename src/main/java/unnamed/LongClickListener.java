/*
 * Shows an app bar button's label as a tooltip when the button is long-clicked. The label comes
 * from a string resource id the button carries.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;

import com.mimeno.jcross.UApp;

/**
 * A long click on an app bar button shows its label under the button.
 */
public final class LongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final BaseActivity activity;

    public LongClickListener(int kind, BaseActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // longClickMode is used as a string resource id; 0 means no label, so the click goes
        // unconsumed. Any view that is not an AppBarButton is left unconsumed as well.
        if (!(v instanceof AppBarButton) || ((AppBarButton) v).longClickMode == 0) {
            return false;
        }
        int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        // The tooltip's top-left corner is placed at the button's left edge and its bottom edge,
        // in screen coordinates.
        UApp.showTooltip(activity, activity.getString(((AppBarButton) v).longClickMode), false,
                Gravity.TOP | Gravity.LEFT, pos[0], pos[1] + v.getHeight());
        return true;
    }
}
