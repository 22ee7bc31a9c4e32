package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (play-core) used by DispatchRunnable2; members as their callers use them.
public class LifecycleListener {
    public void onActive() {
    }

    public void onCreate(Bundle p0) {
    }

    public void onResume() {
    }

    public void onStart() {
    }
}
