/*
 * A click listener that dismisses the DialogInterface given to its constructor, whichever view was
 * clicked.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

/**
 * A Cancel/Close/OK button that closes its dialog.
 */
public final class DismissListener2 implements View.OnClickListener {
    public final DialogInterface dialog;
    public final int kind;

    public DismissListener2(DialogInterface dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
