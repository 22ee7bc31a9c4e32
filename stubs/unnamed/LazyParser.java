package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class LazyParser implements MessageParser {
    public LazyParser() {
    }

    public LazyParser(ItemMessage p0) {
    }

    public LazyParser(ProtoMessage2 p0) {
    }
}
