package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class SentinelValue {
    public final int kind;

    public SentinelValue(int kind) {
        this.kind = kind;
    }
}
