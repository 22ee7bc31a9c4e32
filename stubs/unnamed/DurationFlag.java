package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AdsFlagsConfig, RequestFactory, SpanTextUtils, TraceHelper; members as their callers use them.
public class DurationFlag {
    public static long convert(long p0) {
        return 0L;
    }

    public static long plus(long a, long b) {
        return a + b;
    }
}
