/*
 * Click listener that, on each click, invokes the callback in the owner's a field if one is set.
 * The kind value selects a switch branch, but both branches run the same code.
 */
package unnamed;

import android.view.View;

import ads_mobile_sdk.im;
import ads_mobile_sdk.qy;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final qy owner;

    public ClickDispatcher(qy owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The field is read at click time, not at construction, so a callback the owner
                // sets or clears later takes effect on the next click.
                im callback = this.owner.a;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            default:
                im callback2 = this.owner.a;
                if (callback2 != null) {
                    callback2.invoke();
                    return;
                }
                return;
        }
    }
}
