package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (gms-base) used by DelegatingHolder; members as their callers use them.
public class ResolutionHost {
    public Activity activity;
}
