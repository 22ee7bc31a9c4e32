package com.google.android.gms.common.internal;

import android.os.IBinder;
import com.google.android.gms.common.ConnectionResult;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zav {
    public IBinder g;
    public ConnectionResult h;
}
