package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class DependencyErrors {
    public static void failWith(Class p0, String p1, String p2) {
    }

    public static void failWith(DependencyKey p0, String p1, String p2) {
    }
}
