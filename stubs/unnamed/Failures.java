package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Failures {
    public static void failArgument(String p0) {
        throw new IllegalArgumentException(p0);
    }
}
