package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProfileData; members as their callers use them.
public class lw2 {
    public static void m(Class p0, ProfileData p1) {
    }

    public Object q(int p0) {
        return null;
    }
}
