package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class IndexedIterator {
    public boolean hasNext() {
        return false;
    }

    public Object next() {
        return null;
    }
}
