package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable; members as their callers use them.
public class ToastHost {
    public Context context;
}
