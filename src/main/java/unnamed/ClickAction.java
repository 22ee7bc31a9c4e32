package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * Clicks: 3 a CustomDialog button and 4 a BottomDialog button (the listener runs, then the dialog
 * closes when asked), 12 "import picture" in the puzzle properties dialog. The building dialog's
 * kinds (BuildingDialog, 0..5) and the result dialog's comments button (ActionTask, 7) are their
 * screens' own clicks.
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final boolean flag;

    public ClickAction(int kind, Object owner, Object target, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.flag = flag;
    }

    public ClickAction(int kind, Object owner) {
        this(kind, owner, null, false);
    }

    public ClickAction(Object owner, int kind) {
        this(kind, owner, null, false);
    }

    public ClickAction(Object owner, int kind, Object target) {
        this(kind, owner, target, false);
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 3:
            case 4:
                if (target != null) {
                    ((View.OnClickListener) target).onClick(v);
                }
                if (flag) {
                    ((DialogInterface) owner).dismiss();
                }
                break;
            case 12:
                AtomicHelperBase.startImagePicker((Activity) owner);
                break;
        }
    }
}
