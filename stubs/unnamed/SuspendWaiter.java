package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface SuspendWaiter {
    default void onCancelled(RefCountedNode p0, int p1) {}
}
