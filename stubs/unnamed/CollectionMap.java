package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder; members as their callers use them.
public class CollectionMap {
    public static Object create() {
        return null;
    }

    public Object get(Object p0) {
        return null;
    }

    public void put(Object p0, ValueCollection p1) {
    }
}
