package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProtoMessage2; members as their callers use them.
public class ProtoMessage2Builder {
    public ProtoMessage2Builder() {
    }

    public ProtoMessage2Builder(ProtoMessage2 p0) {
    }
}
