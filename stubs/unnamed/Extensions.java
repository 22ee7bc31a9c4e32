package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VersionedBlob; members as their callers use them.
public class Extensions {
    public static Extensions DEFAULT;
    public static Object EMPTY;
}
