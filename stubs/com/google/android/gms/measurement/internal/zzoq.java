package com.google.android.gms.measurement.internal;

import java.util.ArrayList;
import java.util.List;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzoq {
    public static Object CREATOR;
    public List f;

    public zzoq() {
    }

    public zzoq(ArrayList p0) {
    }
}
