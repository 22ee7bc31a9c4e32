package unnamed;

import android.view.View;

/**
 * End of the bottom panel's slide (kind 5): a hidden panel becomes invisible.
 */
public final class PendingAction implements Runnable {
    public final BottomDialog dialog;
    public final boolean visible;
    public final int kind;

    public PendingAction(BottomDialog dialog, boolean visible, int kind) {
        this.dialog = dialog;
        this.visible = visible;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!visible) {
            dialog.container.clearAnimation();
            dialog.container.setVisibility(View.INVISIBLE);
        }
    }
}
