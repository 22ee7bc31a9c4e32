package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by stand-ins CollectionMap; members as their callers use them.
public class ValueCollection {
    public void add(Object p0) {
    }

    public static ValueCollection create() {
        return null;
    }
}
