package unnamed;

import android.os.Handler;
import android.os.Looper;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by 1 library file that nothing calls; members as their callers use them.
public class HandlerApi28 {
    public static Handler createAsync(Looper p0) {
        return null;
    }
}
