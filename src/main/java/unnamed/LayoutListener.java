package unnamed;

import android.view.ViewTreeObserver;

import com.mimeno.jcross.d.DungameView;

/** Once the dungeon screen is laid out, its view size and insets are taken over. */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DungameView view;

    public LayoutListener(DungameView view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.updateScrollLimits();
        if (view.bottomInsetPending) {
            view.applyInsets();
        }
    }
}
