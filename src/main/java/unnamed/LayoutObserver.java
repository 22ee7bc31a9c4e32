package unnamed;

import android.view.ViewTreeObserver;

import com.mimeno.jcross.MA;

/** After the library's first layout, fits the grid spacing to the width, once. */
public final class LayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final MA activity;

    public LayoutObserver(int kind, MA activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.updateGridSpacing();
    }
}
