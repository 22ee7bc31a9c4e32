package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by SharedUtils; members as their callers use them.
public class DurationMath {
    public static long toDuration(Object p0, DurationUnitKind p1) {
        return 0L;
    }
}
