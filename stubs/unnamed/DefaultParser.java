package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage; members as their callers use them.
public class DefaultParser implements MessageParser {
    public DefaultParser() {
    }

    public DefaultParser(ItemsMessage p0) {
    }
}
