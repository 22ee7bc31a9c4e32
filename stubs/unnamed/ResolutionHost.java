package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by DelegatingHolder; members as their callers use them.
public class ResolutionHost {
    public Activity activity;
}
