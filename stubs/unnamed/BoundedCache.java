package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class BoundedCache {
    public final int capacity;

    public BoundedCache(int capacity) {
        this.capacity = capacity;
    }
}
