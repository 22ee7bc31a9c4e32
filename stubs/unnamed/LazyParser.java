package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ConfigMessage, ConfigMessage4, DataFormatRecord, ItemMessage, ProtoConfigMessage, ProtoDataMessage and 15 more; members as their callers use them.
public class LazyParser implements MessageParser {
    public LazyParser() {
    }

    public LazyParser(ItemMessage p0) {
    }

    public LazyParser(ProtoMessage2 p0) {
    }
}
