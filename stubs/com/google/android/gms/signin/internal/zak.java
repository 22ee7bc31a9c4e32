package com.google.android.gms.signin.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zak {
    public ConnectionResult g;
    public zav h;
}
