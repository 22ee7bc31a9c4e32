package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemMessage, ProtoMessage2 and by 19 library files that nothing calls; members as their callers use them.
public class LazyParser implements MessageParser {
    public LazyParser() {
    }

    public LazyParser(ItemMessage p0) {
    }

    public LazyParser(ProtoMessage2 p0) {
    }
}
