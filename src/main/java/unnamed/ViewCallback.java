package unnamed;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * After the first layout of a screen with an app bar: on a low screen (under eight bar heights)
 * the bar becomes compact.
 */
public final class ViewCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity activity;
    public final LinearLayout layout;

    public ViewCallback(BaseActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        LinearLayout bar = activity.appBar;
        if (bar == null || layout.getHeight() == 0 || layout.getHeight() >= activity.appBarHeight * 8) {
            return;
        }
        activity.compactBar = true;
        ViewGroup.LayoutParams p = bar.getLayoutParams();
        p.height = activity.appBarHeight * 3 / 4;
        bar.setLayoutParams(p);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof AppBarButton) {
                activity.applyButtonPadding((AppBarButton) bar.getChildAt(i));
            }
        }
    }
}
