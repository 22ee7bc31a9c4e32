package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class PlayServicesUtil {
    public static boolean isPossiblyUpdating(Context p0) {
        return false;
    }
}
