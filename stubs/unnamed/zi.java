package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class zi {
    public Object i(String p0, Object p1) {
        return null;
    }
}
