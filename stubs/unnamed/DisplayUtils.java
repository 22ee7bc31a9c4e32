package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2; members as their callers use them.
public class DisplayUtils {
    public static int getHeight(Activity p0) {
        return 0;
    }

    public static int getWidth(Activity p0) {
        return 0;
    }
}
