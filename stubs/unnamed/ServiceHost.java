package unnamed;

import android.os.Handler;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable; members as their callers use them.
public class ServiceHost {
    public void checkInitialized() {
    }

    public Handler getScheduler() {
        return null;
    }
}
