package org.chromium.support_lib_boundary;

import android.webkit.WebView;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebViewProviderFactoryBoundaryInterface {
    Object createWebView(WebView p0);

    Object getProfileStore();

    Object getStatics();

    String[] getSupportedFeatures();

    Object getWebkitToCompatConverter();

    void startUpWebView(Object p0, Object p1);
}
