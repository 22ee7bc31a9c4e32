package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ObjectPool {
    public final int size;

    public ObjectPool(int size) {
        this.size = size;
    }
}
