package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class DurationMath {
    public static long toDuration(Object p0, DurationUnitKind p1) {
        return 0L;
    }
}
