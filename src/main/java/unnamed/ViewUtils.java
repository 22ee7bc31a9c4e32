package unnamed;

import android.view.View;
import android.view.ViewParent;

import com.mimeno.util.Util;

/** View geometry helpers. */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** The position of view's top-left corner inside ancestor (pixels), summing the offsets up the view tree. */
    public static Util.Point getScreenPosition(View view, View ancestor) {
        int x = 0;
        int y = 0;
        View v = view;
        while (v != null && v != ancestor) {
            x += v.getLeft() - v.getScrollX() + (int) v.getTranslationX();
            y += v.getTop() - v.getScrollY() + (int) v.getTranslationY();
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return new Util.Point(x, y);
    }
}
