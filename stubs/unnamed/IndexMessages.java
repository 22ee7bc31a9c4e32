package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class IndexMessages {
    public static Object format(int p0, int p1, byte p2, String p3, String p4) {
        return null;
    }
}
