package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class IndexedStore {
    public IndexedStore() {
    }

    public IndexedStore(int p0) {
    }
}
