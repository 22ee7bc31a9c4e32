package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AppHelpers; members as their callers use them.
public class ObjectPool {
    public final int size;

    public ObjectPool(int size) {
        this.size = size;
    }
}
