package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class SignInHelper {
    public Activity activity;
}
