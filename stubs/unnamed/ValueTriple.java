package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ValueTriple {
    public ValueTriple() {
    }

    public ValueTriple(Object p0, Object p1, Object p2) {
    }
}
