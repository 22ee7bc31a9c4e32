package com.google.android.gms.internal.games_v2;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzx {
}
