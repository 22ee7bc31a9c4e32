package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProfileData and by 2 library files that nothing calls; members as their callers use them.
public class vx2 {
    public vx2() {
    }

    public vx2(ProfileData p0, String p1, Object[] p2) {
    }
}
