package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ConfigMessage, ConfigMessage5, DataFormatRecord, FlagsMessage, ItemMessage, NamedPairMessage and 11 more; members as their callers use them.
public class RawMessageInfo {
    public RawMessageInfo() {
    }

    public RawMessageInfo(ItemMessage p0, String p1, Object[] p2) {
    }

    public RawMessageInfo(ProtoMessage2 p0, String p1, Object[] p2) {
    }
}
