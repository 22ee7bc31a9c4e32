package com.google.android.gms.internal.play_billing;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzgc extends RuntimeException {
    public zzgc() {
    }

    public zzgc(String p0) {
    }
}
