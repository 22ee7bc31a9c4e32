package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Edge to edge (API 35): pads the screen's content below the status bar (above the navigation
 * bar too, when asked).
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final boolean secondHalf;
    public final boolean adjustNavigationBar;
    public final Window window;
    public final InsetsCallback callback;
    public final int tag;

    public InsetsListener(boolean secondHalf, boolean adjustNavigationBar, Window window, InsetsCallback callback, int tag) {
        this.secondHalf = secondHalf;
        this.adjustNavigationBar = adjustNavigationBar;
        this.window = window;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int bottom = adjustNavigationBar ? bars.bottom : 0;
        v.setPadding(bars.left, bars.top, bars.right, bottom);
        if (callback != null) {
            callback.onInsetsApplied(v, bars.top, bottom);
        }
        return insets;
    }
}
