package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TraceHelper; members as their callers use them.
public class DelayValue {
    public DelayValue() {
    }

    public DelayValue(long p0) {
    }
}
