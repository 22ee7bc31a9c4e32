package com.google.android.gms.measurement.internal;

import android.os.Bundle;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzom {
    public Object g;
    public Object l;

    public zzom() {
    }

    public zzom(long p0, Object p1, String p2, Bundle p3, Object p4, Object p5, String p6) {
    }
}
