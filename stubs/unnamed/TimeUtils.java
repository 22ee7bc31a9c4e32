package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by 2 library files that nothing calls; members as their callers use them.
public final class TimeUtils {
    public static long toDuration(int value, TimeScale unit) {
        return toDuration((long) value, unit);
    }

    public static long toDuration(long value, TimeScale unit) {
        switch (unit) {
            case SECONDS:
                return value * 1000L;
            case MINUTES:
                return value * 60000L;
            default:
                return value;
        }
    }
}
