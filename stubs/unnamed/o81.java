package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class o81 {
    public o81() {
    }

    public o81(int p0, String p1, Object p2, boolean p3) {
    }
}
