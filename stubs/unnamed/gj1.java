package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class gj1 {
    public int d;

    public Object get(int p0) {
        return null;
    }
}
