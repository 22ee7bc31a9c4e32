package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class gk {
    public gk() {
    }

    public gk(int p0, gk p1) {
    }
}
