package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class zi {
    public Object i(String p0, Object p1) {
        return null;
    }
}
