package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Edge to edge (API 35): pads the screen's content below the status bar (above the navigation
 * bar too, when asked).
 */
public final class InsetsApplier implements View.OnApplyWindowInsetsListener {
    public final boolean secondHalf;
    public final boolean adjustNavigationBar;
    public final Window window;
    public final InsetsListener callback;
    public final int tag;

    public InsetsApplier(boolean secondHalf, boolean adjustNavigationBar, Window window, InsetsListener callback, int tag) {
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
            // the screen pads its own bottom content for the navigation bar
            callback.onInsetsChanged(bars.bottom, adjustNavigationBar);
        }
        return insets;
    }
}
