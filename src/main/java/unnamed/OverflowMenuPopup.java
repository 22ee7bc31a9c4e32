/*
 * Popup for an overflow presenter, used either for an action button's submenu (mode 0) or for the
 * whole overflow menu (mode 1). Both constructors pass the presenter's popup callback on to the
 * popup content when one exists. On dismiss, each mode clears its own popup reference on the
 * presenter before the base class runs its dismiss handling.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.mimeno.jcross.R;

public final class OverflowMenuPopup extends PopupMenuHelper {
	
    public final OverflowPresenter presenter;
    public final int mode;
    
    public OverflowMenuPopup(final OverflowPresenter presenter, final Context context, final SubMenuModel subMenu, final View view) {
        super(context, subMenu, view, false, R.attr.actionOverflowMenuStyle, 0);
        this.mode = 0;
        this.presenter = presenter;
        // Unless the submenu item has flag 0x20, the popup anchors to the presenter's overflow
        // view, or to its menu view when there is no overflow view.
        if ((0x20 & subMenu.item.flags) != 0x20) {
            View anchor;
            if (presenter.overflowView == null) {
                anchor = presenter.menuView;
            }
            else {
                anchor = presenter.overflowView;
            }
            this.anchorView = anchor;
        }
        this.presenterCallback = presenter.popupCallback;
        final PresenterCallback callback = (PresenterCallback) this.presenterCallback;
        final PopupContent popup = this.popup;
        if (popup != null) {
            popup.setPresenterCallback(callback);
        }
    }
    
    public OverflowMenuPopup(final OverflowPresenter presenter, final Context context, final MenuModel menu, final View view) {
        super(context, menu, view, true, R.attr.actionOverflowMenuStyle, 0);
        this.mode = 1;
        this.presenter = presenter;
        // 8388613 is Gravity.END, so the full overflow menu drops down aligned to the end edge.
        this.dropDownGravity = 8388613;
        this.presenterCallback = presenter.popupCallback;
        final PresenterCallback callback = (PresenterCallback) this.presenterCallback;
        final PopupContent popup = this.popup;
        if (popup != null) {
            popup.setPresenterCallback(callback);
        }
    }
    
    @Override
    public final void onDismiss() {
        switch (this.mode) {
            default: {
                // Mode 1 closes the whole menu, passing true to close, before clearing the
                // overflow popup reference.
                final MenuModel menu = this.presenter.menu;
                if (menu != null) {
                    menu.close(true);
                }
                this.presenter.overflowPopup = null;
                break;
            }
            case 0: {
                // Mode 0 only clears the action button popup and leaves the menu open.
                this.presenter.actionButtonPopup = null;
                break;
            }
        }
        super.onDismiss();
    }
}
