package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface t2 {
    void applyBottomPadding(int p0, boolean p1);
}
