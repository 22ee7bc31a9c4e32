// Stand-in for AndroidX AppCompat's ActionMenuView: a row of menu items (t: its menu listener, s: its overflow presenter).
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import unnamed.OverflowMenuPresenter;
import unnamed.ToolbarMenuListener;

public class ActionMenuView extends LinearLayout {
    public ToolbarMenuListener t;
    public OverflowMenuPresenter s;

    public ActionMenuView(Context context) { super(context); }
}
