/*
 * FrameLayout with no behaviour of its own, built only from a Context.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public final class OverlayFrameLayout extends FrameLayout {
    public OverlayFrameLayout(Context context) {
        super(context);
    }
}
