package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface TriFunction {
    default Object invoke(Object p0, Object p1, Object p2) { return null; }
}
