package androidx.work.impl.utils.futures;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class SettableFuture {
    public boolean j(Object p0) {
        return false;
    }

    public boolean set(Object p0) {
        return false;
    }

    public boolean setFuture(Object p0) {
        return false;
    }
}
