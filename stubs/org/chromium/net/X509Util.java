package org.chromium.net;

// Stand-in for library internals (Cronet) that the mixed classes reach; members as their callers use them.
public class X509Util {
    public static Object sLock;
}
