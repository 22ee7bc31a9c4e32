package org.chromium.net.impl;

// Stand-in for library internals (Cronet) that the mixed classes reach; members as their callers use them.
public class zzx extends RuntimeException {
    public zzx() {
    }

    public zzx(String p0, Exception p1) {
    }

    public zzx(String p0, Throwable p1) {
    }
}
