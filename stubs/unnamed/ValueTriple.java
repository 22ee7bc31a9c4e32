package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class ValueTriple {
    public ValueTriple() {
    }

    public ValueTriple(Object p0, Object p1, Object p2) {
    }
}
