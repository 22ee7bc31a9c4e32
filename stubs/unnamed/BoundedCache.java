package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers; members as their callers use them.
public class BoundedCache {
    public final int capacity;

    public BoundedCache(int capacity) {
        this.capacity = capacity;
    }
}
