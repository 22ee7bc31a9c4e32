package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class RawMessageInfo {
    public RawMessageInfo() {
    }

    public RawMessageInfo(ItemMessage p0, String p1, Object[] p2) {
    }

    public RawMessageInfo(ProtoMessage2 p0, String p1, Object[] p2) {
    }
}
