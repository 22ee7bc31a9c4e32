package unnamed;

import java.util.Iterator;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest, SharedUtils and by stand-ins HeaderSet, HttpRequestData and by 1 library file that nothing calls; members as their callers use them.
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
