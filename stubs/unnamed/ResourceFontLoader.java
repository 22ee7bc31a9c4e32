package unnamed;

import android.content.res.Resources;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ResourceFontLoader {
    public static FontLoaderImpl impl;
    public static Object typefaceCache;

    public static Object cacheKey(Resources p0, int p1, String p2, int p3, int p4) {
        return null;
    }
}
