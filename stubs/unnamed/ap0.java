package unnamed;

import android.os.IBinder;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface ap0 {
    String Zo = null;

    default IBinder asBinder() { return null; }
}
