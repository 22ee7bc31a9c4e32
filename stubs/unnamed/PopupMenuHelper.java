package unnamed;

import android.content.Context;
import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by OverflowMenuPopup, SequentialExecutorWorker; members as their callers use them.
public class PopupMenuHelper extends MenuPopup {
    public Object anchorView;
    public int dropDownGravity;
    public PopupContent popup;
    public Object presenterCallback;

    public PopupMenuHelper() {
    }

    public PopupMenuHelper(Context p0, MenuModel p1, View p2, boolean p3, int p4, int p5) {
    }

    public PopupMenuHelper(Context p0, SubMenuModel p1, View p2, boolean p3, int p4, int p5) {
    }

    public boolean isShowing() {
        return false;
    }

    public void onDismiss() {
    }

    public void showPopup(int p0, int p1, boolean p2, boolean p3) {
    }
}
