package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class wh {
    public wh() {
    }

    public wh(MultiRoleAdapter p0) {
    }

    public wh(MultiTypeHolder p0) {
    }
}
