package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class wh {
    public wh() {
    }

    public wh(MultiRoleAdapter p0) {
    }

    public wh(MultiTypeHolder p0) {
    }
}
