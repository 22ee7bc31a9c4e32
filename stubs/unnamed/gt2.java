package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class gt2 {
    public gt2() {
    }

    public gt2(int p0, gz3[] p1) {
    }
}
