package unnamed;

import android.graphics.Typeface;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by EesConfigCache, VariantHolder and by stand-ins ResourceFontLoader; members as their callers use them.
public class FontCache {
    public Object get(Object p0) {
        return null;
    }

    public void put(Object p0, Typeface p1) {
    }
}
