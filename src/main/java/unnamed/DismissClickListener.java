/*
 * Click listener that dismisses the CustomDialog it was built with. Every mode value leads to the
 * same dismiss call, so mode does not change what a click does.
 */
package unnamed;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final CustomDialog dialog;

    public DismissClickListener(CustomDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        CustomDialog dialog = this.dialog;
        switch (mode) {
            case 0: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
            }
        }
    }
}
