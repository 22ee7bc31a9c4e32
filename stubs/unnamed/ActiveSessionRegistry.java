package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ActiveSessionRegistry {
    public void remove(Activity p0) {
    }
}
