package unnamed;

import android.os.Handler;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ServiceHost {
    public void checkInitialized() {
    }

    public Handler getScheduler() {
        return null;
    }
}
