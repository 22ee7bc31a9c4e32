package androidx.lifecycle;

// Stand-in for library internals (androidx.lifecycle) that the mixed classes reach; members as their callers use them.
public class LegacySavedStateHandleController$tryToAddRecreator$1 {
    public LegacySavedStateHandleController$tryToAddRecreator$1() {
    }

    public LegacySavedStateHandleController$tryToAddRecreator$1(Object p0, Object p1) {
    }
}
