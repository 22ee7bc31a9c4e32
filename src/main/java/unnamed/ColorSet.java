/*
 * Static wrappers around platform calls: switching light status bar icons, setting swipe-to-show
 * system bars and reading the process exit history.
 */
package unnamed;

import android.app.ActivityManager;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class ColorSet {

    public static void setLightStatusBars(WindowInsetsController c, int appearance) {
        // The mask limits the change to the light-status-bars flag.
        c.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static List getExitReasons(ActivityManager am) {
        // Null package, pid 0 and max 0 ask for every recorded exit of this app's own package.
        return am.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void setTransientBehavior(WindowInsetsController c) {
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

}
