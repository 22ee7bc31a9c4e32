package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebMessageBoundaryInterface {
    String getData();

    InvocationHandler getMessagePayload();

    InvocationHandler[] getPorts();
}
