package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins AwaitListener, CancelListenerEntry, CountingListener; members as their callers use them.
public interface TaskCancelListener {
}
