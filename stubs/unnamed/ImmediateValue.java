package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ImmediateValue {
    public static ImmediateValue NULL_VALUE;

    public ImmediateValue() {
    }

    public ImmediateValue(Object p0) {
    }
}
