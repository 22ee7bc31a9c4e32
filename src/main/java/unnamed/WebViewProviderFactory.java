/*
 * Gives access to a WebView provider through support-library boundary interfaces: global statics,
 * the profile store, conversion from framework types, a provider for each WebView, provider setup
 * with a config and callback, and feature discovery.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public interface WebViewProviderFactory {
    StaticsBoundaryInterface getStatics();
    ProfileStoreBoundaryInterface getProfileStore();
    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
    WebViewProviderBoundaryInterface createWebView(final WebView webView);
    void initProvider(final ProviderConfig config, final ProviderCallback callback);
    String[] getFeatureNames();
}
