package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder, VariantHolder and by 1 library file that nothing calls; members as their callers use them.
public class DrawableCompat2 {
    public static Drawable getDrawable(Context p0, int p1) {
        return null;
    }

    public static boolean permitsRequestBody(String p0) {
        return false;
    }
}
