package unnamed;

import org.chromium.net.UrlResponseInfo;

// Stand-in for renamed library internals (cronet) used by DispatchRunnable2, VariantHolder and by stand-ins UiRunnable; members as their callers use them.
public class UrlResponseHeaders extends UrlResponseInfo {
}
