package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class xh {
    public static Object c(Class p0, Object p1) {
        return null;
    }
}
