package unnamed;

import android.os.IBinder;

// Stand-in for renamed library internals (play-core) that the mixed classes reach; members as their callers use them.
public class HsdpServiceProxy extends BinderProxy {
    public HsdpServiceProxy(IBinder p0) {
        super(p0);
    }
}
