package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by stand-ins TimeUtils and by 1 library file that nothing calls; members as their callers use them.
public enum TimeScale {
    MILLISECONDS, SECONDS, MINUTES
}
