package unnamed;

import android.graphics.PorterDuff;

// Stand-in for renamed library internals (androidx-appcompat) used by ComponentHolder; members as their callers use them.
public class DrawableManager {
    public static PorterDuff.Mode DEFAULT_MODE;
}
