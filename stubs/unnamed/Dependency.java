package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Dependency {
    public static Object required(Class p0) {
        return null;
    }
}
