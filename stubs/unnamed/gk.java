package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins t6; members as their callers use them.
public class gk {
    public gk() {
    }

    public gk(int p0, gk p1) {
    }
}
