package unnamed;

import android.view.View;

/**
 * Told the system bar sizes once a screen's content has been padded for them.
 */
public interface InsetsCallback {
    void onInsetsApplied(View root, int top, int bottom);
}
