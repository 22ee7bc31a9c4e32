package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator; members as their callers use them.
public class ElementCallback {
    public ElementCallback() {
    }

    public ElementCallback(Invoker p0, Object p1) {
    }
}
