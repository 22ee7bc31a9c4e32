package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class IndexErrors {
    public static void fail(Object p0) {
        throw new IndexOutOfBoundsException(String.valueOf(p0));
    }
}
