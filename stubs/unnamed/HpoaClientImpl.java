package unnamed;

import android.app.Activity;
import android.os.IBinder;

// Stand-in for renamed library internals (play-core) used by DispatchRunnable2; members as their callers use them.
public class HpoaClientImpl {
    public Activity activity;

    public void showUi(String p0, String p1, IBinder p2, int p3, int p4) {
    }
}
