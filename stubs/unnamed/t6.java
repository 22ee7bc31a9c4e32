package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface t6 {
    void d(t62 p0, gk p1);
}
