/*
 * Dialog button listener that passes its owner and stored string to one of two static methods,
 * chosen by the action fixed at construction; which button was clicked is ignored.
 */
package unnamed;

import android.content.DialogInterface;

public final class ButtonClickHandler implements DialogInterface.OnClickListener {
    public final int action;
    public final ads_mobile_sdk.ll0 owner;
    public final String value;

    public ButtonClickHandler(ads_mobile_sdk.ll0 owner, String value, int action) {
        this.action = action;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        String str = this.value;
        ads_mobile_sdk.ll0 owner = this.owner;
        // Action 0 calls a; every other value, negatives included, calls b.
        switch (action) {
            case 0:
                ads_mobile_sdk.ll0.a(owner, str);
                break;
            default:
                ads_mobile_sdk.ll0.b(owner, str);
                break;
        }
    }
}
