package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AdsFlagsConfig, SharedUtils; members as their callers use them.
public class Durations {
    public static int initMarker;
}
