package org.chromium.net.internal.com.google.protobuf;

// Stand-in for library internals (Cronet) that the mixed classes reach; members as their callers use them.
public class zzbd extends RuntimeException {
}
