package org.chromium.support_lib_boundary;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebViewStartUpConfigBoundaryInterface {
    Executor getBackgroundExecutor();

    Set getProfileNamesToLoad();

    default void onPurchasesUpdated(Object p0, List p1) {}

    boolean shouldRunUiThreadStartUpTasks();
}
