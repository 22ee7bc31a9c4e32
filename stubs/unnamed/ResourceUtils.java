package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ResourceUtils {
    public static void checkNotNull(Handler p0) {
    }

    public static void checkNotNull(SharedState p0) {
    }

    public static ColorStateList getColorStateList(Context p0, int p1) {
        return null;
    }

    public static ColorStateList loadColorStateList(Context p0, int p1) {
        return null;
    }
}
