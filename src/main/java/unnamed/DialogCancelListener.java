package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * A dialog's cancel button, picked by kind. Kind 2: the bourse's sensei offer (ActionClickListener6 15; owner the
 * bourse's listener, flag: the player is premium already, the button then reads "subscriptions") closes the dialog.
 */
public final class DialogCancelListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Dialog dialog;
    public final boolean flag;

    public DialogCancelListener(int kind, Object owner, Dialog dialog, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.flag = flag;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
