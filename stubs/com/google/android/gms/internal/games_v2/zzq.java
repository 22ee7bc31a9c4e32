package com.google.android.gms.internal.games_v2;

import com.google.android.gms.internal.games_v2.zzx;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzq {
    public Object f;
    public zzx g;
}
