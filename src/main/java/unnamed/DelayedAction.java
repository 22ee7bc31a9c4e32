package unnamed;

import android.view.View;

/** The building dialog's one-time slider hint (kind 6): shows the finger over the first row that can take resources. */
public final class DelayedAction implements Runnable {
    public final BuildingDialog owner;
    public final int row;
    public final View hint;
    public final int kind;

    public DelayedAction(BuildingDialog owner, int row, View hint, int kind) {
        this.owner = owner;
        this.row = row;
        this.hint = hint;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (owner.dialog == null || !owner.dialog.isShowing() || hint == null) {
            return;
        }
        hint.setVisibility(View.VISIBLE);
        com.mimeno.jcross.UApp.instance.putBooleanPref("BUILD_SLIDER_HINT_SHOWN", true);
    }
}
