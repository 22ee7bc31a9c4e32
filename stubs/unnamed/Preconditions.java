package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Preconditions {
    public static void checkName(String p0) {
    }

    public static void checkValue(String p0, String p1) {
    }
}
