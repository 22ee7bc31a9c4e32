package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CallbackConsumer and by stand-ins RequestRegistry; members as their callers use them.
public class KeyedMap {
    public Object get(String p0) {
        return null;
    }

    public void remove(String p0) {
    }
}
