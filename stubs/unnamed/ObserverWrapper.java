package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable2; members as their callers use them.
public class ObserverWrapper {
}
