package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator; members as their callers use them.
public interface SuspendWaiter {
    default void onCancelled(RefCountedNode p0, int p1) {}
}
