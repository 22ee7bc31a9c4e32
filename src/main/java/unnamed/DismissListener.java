package unnamed;

import android.content.DialogInterface;

/** A guild dialog closed: 12 the building dialog lets go of its timers, 9 the classes dialog refreshes its owner. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;

    public DismissListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (owner instanceof BuildingDialog) {
            ((BuildingDialog) owner).onRelease();
        } else if (owner instanceof ClassesDialog && ((ClassesDialog) owner).onDone != null) {
            ((ClassesDialog) owner).onDone.run();
        }
    }
}
