package org.chromium.net.internal.com.google.protobuf;

// Stand-in for library internals (Cronet) that the mixed classes reach; members as their callers use them.
public class zzbe extends RuntimeException {
    public zzbe() {
    }

    public zzbe(String p0) {
    }
}
