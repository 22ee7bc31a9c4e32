package unnamed;

import android.os.IBinder;

// Stand-in for renamed library internals (play-core) used by DispatchRunnable2; members as their callers use them.
public class HsdpServiceProxy extends BinderProxy {
    public HsdpServiceProxy(IBinder p0) {
        super(p0);
    }
}
