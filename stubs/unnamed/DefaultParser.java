package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class DefaultParser implements MessageParser {
    public DefaultParser() {
    }

    public DefaultParser(ItemsMessage p0) {
    }
}
