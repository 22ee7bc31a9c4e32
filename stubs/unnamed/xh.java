package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class xh {
    public static Object c(Class p0, Object p1) {
        return null;
    }
}
