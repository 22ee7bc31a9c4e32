/*
 * Dialog cancel listener whose kind selects the action: kind 0 does nothing, and any other kind
 * casts target to GA and calls its onDialogCancelled.
 */
package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.GA;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                break;
            default:
                // For any nonzero kind, target must be a GA, or this cast throws
                // ClassCastException.
                GA activity = (GA) this.target;
                int[] iArr = GA.ZOOM_LEVELS;
                activity.onDialogCancelled();
                break;
        }
    }
}
