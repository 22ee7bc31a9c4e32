package org.chromium.support_lib_boundary;

import java.util.List;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebViewStartUpResultBoundaryInterface {
    List getAsyncStartUpLocations();

    List getBlockingStartUpLocations();

    Long getMaxTimePerTaskInUiThreadMillis();

    Long getTotalTimeInUiThreadMillis();
}
