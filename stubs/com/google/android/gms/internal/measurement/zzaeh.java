package com.google.android.gms.internal.measurement;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzaeh extends java.io.IOException {
    public zzaeh() {
    }

    public zzaeh(String p0) {
    }
}
