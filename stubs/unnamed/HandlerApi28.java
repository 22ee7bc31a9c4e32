package unnamed;

import android.os.Handler;
import android.os.Looper;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class HandlerApi28 {
    public static Handler createAsync(Looper p0) {
        return null;
    }
}
