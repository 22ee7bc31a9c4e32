/*
 * Static pass-throughs to PopupWindow's setEpicenterBounds and setIsClippedToScreen, each handing
 * its argument on unchanged.
 */
package unnamed;

import android.graphics.Rect;
import android.widget.PopupWindow;

public abstract class PopupWindowApiHelper
{
    public static void setEpicenterBounds(PopupWindow popupWindow, Rect bounds)
    {
        popupWindow.setEpicenterBounds(bounds);
    }

    public static void setClippedToScreen(PopupWindow popupWindow, boolean isClipped)
    {
        popupWindow.setIsClippedToScreen(isClipped);
    }

}
