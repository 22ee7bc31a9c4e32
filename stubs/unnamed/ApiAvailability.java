package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

// Stand-in for renamed library internals (gms-base) used by SequentialExecutorWorker and by stand-ins ResolutionHelper; members as their callers use them.
public class ApiAvailability {
    public Object getResolutionIntent(Activity p0, Object p1, int p2) {
        return null;
    }

    public static void showDialog(Activity p0, AlertDialog p1, String p2, ResolutionHelper p3) {
    }

    public void showErrorDialog(Activity p0, LifecycleHost p1, int p2, ResolutionHelper p3) {
    }
}
