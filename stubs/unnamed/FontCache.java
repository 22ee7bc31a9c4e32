package unnamed;

import android.graphics.Typeface;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class FontCache {
    public Object get(Object p0) {
        return null;
    }

    public void put(Object p0, Typeface p1) {
    }
}
