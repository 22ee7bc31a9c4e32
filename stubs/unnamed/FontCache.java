package unnamed;

import android.graphics.Typeface;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder and by stand-ins ResourceFontLoader and by 1 library file that nothing calls; members as their callers use them.
public class FontCache {
    public Object get(Object p0) {
        return null;
    }

    public void put(Object p0, Typeface p1) {
    }
}
