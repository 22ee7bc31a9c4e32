package com.google.android.gms.common.internal;

// Stand-in for library internals (Play services internals) that the mixed classes reach; members as their callers use them.
public class RootTelemetryConfiguration {
    public RootTelemetryConfiguration() {
    }

    public RootTelemetryConfiguration(int p0, int p1, int p2, boolean p3, boolean p4) {
    }
}
