package unnamed;

import android.os.IBinder;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable; members as their callers use them.
public class AccountAccessorProxy extends AccountAccessor {
    public AccountAccessorProxy() {
    }

    public AccountAccessorProxy(IBinder p0, String p1, int p2) {
    }
}
