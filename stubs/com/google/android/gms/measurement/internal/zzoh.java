package com.google.android.gms.measurement.internal;

import android.os.Parcelable;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzoh {
    public static Parcelable.Creator CREATOR;
}
