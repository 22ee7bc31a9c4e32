package androidx.lifecycle;

// Stand-in for library internals (androidx.lifecycle) that the mixed classes reach; members as their callers use them.
public class SavedStateHandleController {
    public boolean c;

    public void b(Object p0, Object p1) {
    }
}
