package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by CancellableJobNode; members as their callers use them.
public interface ChannelAccess {
}
