/*
 * Holds a main-looper Handler and a shared ThreadPolicy. checkMainThread reports through
 * Check.fail when called off the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public abstract class ThreadUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ThreadPolicy sharedState = new ThreadPolicy();

    public static void checkMainThread() {
        // A thread without a looper gets null here, which also fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Check.fail("Method must be call on main thread.");
        }
    }
}
