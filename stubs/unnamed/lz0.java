package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class lz0 {
    public static String p(String p0, String p1, String p2) {
        return null;
    }

    public static String r(StringBuilder p0, String p1, String p2) {
        return null;
    }
}
