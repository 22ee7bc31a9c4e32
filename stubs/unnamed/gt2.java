package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class gt2 {
    public gt2() {
    }

    public gt2(int p0, gz3[] p1) {
    }
}
