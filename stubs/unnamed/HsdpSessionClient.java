package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2, HsdpForwardingCallback, HttpTask; members as their callers use them.
public class HsdpSessionClient {
    public ActiveSessionRegistry activeSessions;
    public Context context;
    public boolean hpoaSupported;
    public String pendingDeepLink;
    public Provider provider;

    /** Opens the deep link's session (HttpTask types 4/5); without Play services it takes the fallback. */
    public void forward(android.app.Activity activity, String method, String url, Fallback fallback, java.util.Map params,
            boolean retry) {
        pendingDeepLink = url;
        if (fallback != null) {
            fallback.onFallback();
        }
    }

    /** Drops the session's pending deep link. */
    public void clear() {
        pendingDeepLink = null;
    }

    public static boolean isClosed(HsdpSessionClient p0) {
        return false;
    }
}
