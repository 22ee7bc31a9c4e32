package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder, VariantHolder and by 4 library files that nothing calls; members as their callers use them.
public class ResourceUtils {
    public static void checkNotNull(Handler p0) {
        if (p0 == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNull(SharedState p0) {
        if (p0 == null) {
            throw new NullPointerException();
        }
    }

    /** The colour state list resource of the app's theme. */
    public static ColorStateList getColorStateList(Context p0, int p1) {
        return p0.getResources().getColorStateList(p1, p0.getTheme());
    }

    public static ColorStateList loadColorStateList(Context p0, int p1) {
        return getColorStateList(p0, p1);
    }
}
