package unnamed;

import java.util.Iterator;

// Stand-in for renamed library internals (unidentified library) used by PropertyObject; members as their callers use them.
public class KeyIterator implements Iterator {
    public KeyIterator() {
    }

    public KeyIterator(Iterator p0) {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        return null;
    }
}
