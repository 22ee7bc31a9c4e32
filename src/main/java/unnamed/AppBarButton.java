package unnamed;

import android.content.Context;
import android.widget.ImageView;

/**
 * A button of the app bar. longClickMode is the string shown on a long click (0: none).
 */
public final class AppBarButton extends ImageView {
    public int longClickMode;
    public boolean enabled = true;
    public boolean compact;

    public AppBarButton(Context context) {
        super(context);
    }
}
