/*
 * On every window focus change, re-reads a state from the shared tracker and acts only when it
 * differs from the stored value.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    @Override // android.view.ViewTreeObserver.OnWindowFocusChangeListener
    public final void onWindowFocusChanged(boolean hasFocus) {
        ads_mobile_sdk.rh2.a();
        ads_mobile_sdk.x9 tracker = ads_mobile_sdk.x9.d;
        boolean current = tracker.a();
        if (tracker.b != current) {
            tracker.b = current;
            // The stored value is updated even when this branch is skipped, so later changes are
            // compared against the newest state; the callback is optional.
            if (tracker.a) {
                tracker.a(current);
                FocusCallback callback = tracker.c;
                if (callback != null) {
                    callback.onFocusChanged(current);
                }
            }
        }
    }
}
