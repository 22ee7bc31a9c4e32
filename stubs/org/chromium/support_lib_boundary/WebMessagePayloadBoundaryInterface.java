package org.chromium.support_lib_boundary;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebMessagePayloadBoundaryInterface {
    byte[] getAsArrayBuffer();

    String getAsString();

    int getType();
}
