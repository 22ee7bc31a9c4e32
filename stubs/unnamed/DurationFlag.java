package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SpanTextUtils, TraceHelper and by 2 library files that nothing calls; members as their callers use them.
public class DurationFlag {
    public static long convert(long p0) {
        return 0L;
    }

    public static long plus(long a, long b) {
        return a + b;
    }
}
