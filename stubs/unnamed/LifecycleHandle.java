package unnamed;

import androidx.lifecycle.LegacySavedStateHandleController$tryToAddRecreator$1;

// Stand-in for renamed library internals (androidx-other) that the mixed classes reach; members as their callers use them.
public class LifecycleHandle extends androidx.lifecycle.a {
    public void addObserver(LegacySavedStateHandleController$tryToAddRecreator$1 p0) {
    }
}
