package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class DurationMath {
    public static long toDuration(Object p0, DurationUnitKind p1) {
        return 0L;
    }
}
