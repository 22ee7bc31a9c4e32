package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class ResourceFontLoader {
    public static FontLoaderImpl impl;
    public static FontCache typefaceCache;

    public static Object cacheKey(Resources p0, int p1, String p2, int p3, int p4) {
        return null;
    }

    public static Typeface loadFromFamily(Context p0, FontFamily2 p1, Resources p2, int p3, String p4, int p5, int p6, FontCallback p7) {
        return null;
    }
}
