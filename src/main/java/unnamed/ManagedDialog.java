/*
 * Records itself in UApp as the app's current dialog, together with its activity, while it is
 * shown. It clears that record when it is dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

import com.mimeno.jcross.UApp;

/**
 * A dialog the app closes when its screen pauses (see BaseActivity.onPause).
 */
public final class ManagedDialog extends Dialog {
    public final Object owner;
    public final Object extra;

    public ManagedDialog(Object owner, Context context, Object extra) {
        super(context);
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public void show() {
        super.show();
        // A dialog is recorded only when its context is a BaseActivity; showing one replaces any
        // dialog recorded earlier.
        if (getContext() instanceof BaseActivity) {
            UApp.instance.dialog = this;
            UApp.instance.dialogActivity = (BaseActivity) getContext();
        }
    }

    @Override
    public void dismiss() {
        UApp app = UApp.instance;
        // The record is cleared only if it still points at this dialog, so dismissing an older
        // dialog keeps a newer one's record.
        if (app.dialog == this) {
            app.dialog = null;
            app.dialogActivity = null;
        }
        super.dismiss();
    }
}
