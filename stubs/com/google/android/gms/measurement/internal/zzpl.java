package com.google.android.gms.measurement.internal;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class zzpl {
    public String g;
    public Long i;
    public String j;
    public Double l;
}
