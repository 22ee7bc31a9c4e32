package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SpanTextUtils; members as their callers use them.
public class SentinelValue {
    public final int kind;

    public SentinelValue(int kind) {
        this.kind = kind;
    }
}
