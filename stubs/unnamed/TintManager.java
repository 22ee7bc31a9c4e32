package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

// Stand-in for renamed library internals (androidx-appcompat) used by ComponentHolder; members as their callers use them.
public class TintManager {
    public static PorterDuffColorFilter getColorFilter(int p0, PorterDuff.Mode p1) {
        return null;
    }

    public Drawable getDrawable(Context p0, int p1) {
        return null;
    }
}
