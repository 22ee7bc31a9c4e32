package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SecureRandomUtil; members as their callers use them.
public class IndexedThreadLocal {
    public IndexedThreadLocal() {
    }

    public IndexedThreadLocal(int p0) {
    }

    public Object get() {
        return null;
    }
}
