package com.google.crypto.tink.shaded.protobuf;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class a {
    public int b(Object p0) {
        return 0;
    }
}
