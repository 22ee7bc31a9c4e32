package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;

// Stand-in for library internals (androidx.webkit boundary interfaces) that the mixed classes reach; members as their callers use them.
public interface WebMessageListenerBoundaryInterface {
    String[] getSupportedFeatures();

    void onPostMessage(WebView p0, InvocationHandler p1, Uri p2, boolean p3, InvocationHandler p4);
}
