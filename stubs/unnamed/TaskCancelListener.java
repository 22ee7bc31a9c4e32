package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by SharedUtils and by stand-ins AwaitListener, CancelListenerEntry, CountingListener; members as their callers use them.
public interface TaskCancelListener {
}
