package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface MarkerBase {
    Object build();

    void log(String p0, Object[] p1);
}
