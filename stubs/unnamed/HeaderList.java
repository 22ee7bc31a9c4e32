package unnamed;

import java.util.Iterator;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class HeaderList {
    public Iterator iterator() {
        return null;
    }

    public int size() {
        return 0;
    }

    public Object toBuilder() {
        return null;
    }
}
