package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers; members as their callers use them.
public class ObjectPool {
    public final int size;

    public ObjectPool(int size) {
        this.size = size;
    }
}
