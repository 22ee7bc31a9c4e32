package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins DurationMath; members as their callers use them.
public class DurationUnitKind {
    public static DurationUnitKind MILLISECONDS;
}
