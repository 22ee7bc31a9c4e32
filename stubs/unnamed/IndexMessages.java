package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ObjectArrayList2; members as their callers use them.
// The index message: p3 + index + p4 + size (capacity p2 is the builder's).
public class IndexMessages {
    public static Object format(int p0, int p1, byte p2, String p3, String p4) {
        return new StringBuilder(p2).append(p3).append(p1).append(p4).append(p0).toString();
    }
}
