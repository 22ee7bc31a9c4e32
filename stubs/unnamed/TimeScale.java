package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the mixed classes reach; members as their callers use them.
public enum TimeScale {
    MILLISECONDS, SECONDS, MINUTES
}
