package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemMessage, ProtoMessage2 and by 15 library files that nothing calls; members as their callers use them.
public class RawMessageInfo {
    public RawMessageInfo() {
    }

    public RawMessageInfo(ItemMessage p0, String p1, Object[] p2) {
    }

    public RawMessageInfo(ProtoMessage2 p0, String p1, Object[] p2) {
    }
}
