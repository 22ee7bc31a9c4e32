package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by AdsFlagsConfig, SpanTextUtils and by stand-ins TimeUtils; members as their callers use them.
public enum TimeScale {
    MILLISECONDS, SECONDS, MINUTES
}
