package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by VersionedBlob; members as their callers use them.
public class Extensions {
    public static Extensions DEFAULT;
    public static Object EMPTY;
}
