package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface Key {
    default Key getKey() { return null; }

    default ServiceContainer minusKey(Key p0) { return null; }
}
