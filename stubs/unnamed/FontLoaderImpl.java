package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder and by stand-ins ResourceFontLoader; members as their callers use them.
public class FontLoaderImpl {
    public Typeface createFromFontFile(Context p0, Resources p1, int p2, String p3, int p4) {
        return null;
    }
}
