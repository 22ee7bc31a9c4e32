package unnamed;

// Stand-in for renamed library internals (androidx-other) used by RequestHolder and by 6 library files that nothing calls; members as their callers use them.
public interface Supplier {
    Object get();
}
