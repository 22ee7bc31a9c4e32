package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface t2 {
    void applyBottomPadding(int p0, boolean p1);
}
