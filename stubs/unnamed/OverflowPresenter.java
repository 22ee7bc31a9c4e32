package unnamed;

import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by OverflowMenuPopup; members as their callers use them.
public class OverflowPresenter {
    public Object actionButtonPopup;
    public MenuModel menu;
    public View menuView;
    public OverflowMenuPopup overflowPopup;
    public View overflowView;
    public Object popupCallback;
}
