package unnamed;

import android.os.Handler;
import android.os.Looper;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder, ProfileInstallRunnable; members as their callers use them.
public class HandlerApi28 {
    public static Handler createAsync(Looper p0) {
        return null;
    }
}
