package unnamed;

// Stand-in for renamed library internals (unidentified library) used by NullInvocationHandler and by 3 library files that nothing calls; members as their callers use them.
public interface TriFunction {
    default Object invoke(Object p0, Object p1, Object p2) { return null; }
}
