package unnamed;

import android.os.Handler;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
public class MainThreadState {
    public static Handler handler;
    public static SharedState sharedState;
}
