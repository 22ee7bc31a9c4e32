package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ToastHost {
    public Context context;
}
