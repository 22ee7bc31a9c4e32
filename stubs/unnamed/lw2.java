package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class lw2 {
    public static void m(Class p0, ProfileData p1) {
    }

    public Object q(int p0) {
        return null;
    }
}
