package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class ImmediateValue {
    public static ImmediateValue NULL_VALUE;

    public ImmediateValue() {
    }

    public ImmediateValue(Object p0) {
    }
}
