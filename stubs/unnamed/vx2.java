package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class vx2 {
    public vx2() {
    }

    public vx2(ProfileData p0, String p1, Object[] p2) {
    }
}
