package unnamed;

import androidx.lifecycle.LegacySavedStateHandleController$tryToAddRecreator$1;

// Stand-in for renamed library internals (androidx-other) used by ScriptHelpers; members as their callers use them.
public class LifecycleHandle extends androidx.lifecycle.a {
    public void addObserver(LegacySavedStateHandleController$tryToAddRecreator$1 p0) {
    }
}
