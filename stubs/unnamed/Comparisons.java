package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Comparisons {
    public static int compareValues(Object p0, Object p1) {
        return 0;
    }

    public static int compareValues(String p0, String p1) {
        return 0;
    }

    public static int compareValues(int p0, int p1) {
        return 0;
    }
}
