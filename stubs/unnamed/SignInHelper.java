package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (gms-base) used by MultiTypeHolder; members as their callers use them.
public class SignInHelper {
    public Activity activity;
}
