package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class PlayServicesUtil {
    public static boolean isPossiblyUpdating(Context p0) {
        return false;
    }
}
