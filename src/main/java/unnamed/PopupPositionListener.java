/*
 * Scroll listener that keeps a window-attached view vertically aligned with an anchor FrameLayout.
 * Each scroll change measures the anchor's visible rectangle, sets the window y from the position
 * mode and offset, and launches ads_mobile_sdk.nv1 in the scope with the window manager, the view
 * and the updated params.
 */
package unnamed;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class PopupPositionListener implements ViewTreeObserver.OnScrollChangedListener {
    public final FrameLayout anchorView;
    public final ads_mobile_sdk.s41 targetView;
    public final String positionMode;
    public final WindowManager.LayoutParams layoutParams;
    public final int yOffset;
    public final ads_mobile_sdk.pv1 scope;
    public final WindowManager windowManager;

    public PopupPositionListener(FrameLayout frameLayout, ads_mobile_sdk.s41 targetView, String str, WindowManager.LayoutParams layoutParams, int i, ads_mobile_sdk.pv1 scope, WindowManager windowManager) {
        this.anchorView = frameLayout;
        this.targetView = targetView;
        this.positionMode = str;
        this.layoutParams = layoutParams;
        this.yOffset = i;
        this.scope = scope;
        this.windowManager = windowManager;
    }

    @Override
    public void onScrollChanged() {
        Rect rect = new Rect();
        // Nothing moves while the anchor has no visible area or while the view has no window
        // token.
        if (this.anchorView.getGlobalVisibleRect(rect)) {
            ads_mobile_sdk.s41 view = this.targetView;
            if (view.getWindowToken() != null) {
                String str = this.positionMode;
                // Modes "1" and "2" align to the anchor's bottom edge, the rest to its top edge
                if ("1".equals(str) || "2".equals(str)) {
                    // Example: an anchor bottom of 900 px with yOffset 100 gives y 800 in modes 1
                    // and 2; other modes use the top edge minus the offset.
                    this.layoutParams.y = rect.bottom - this.yOffset;
                } else {
                    this.layoutParams.y = rect.top - this.yOffset;
                }
                // The same layoutParams object is changed in place and passed on every scroll
                // event.
                TextFormatter.launch(this.scope.e, null, new ads_mobile_sdk.nv1(this.windowManager, view, this.layoutParams, null, 1), 3);
            }
        }
    }
}
