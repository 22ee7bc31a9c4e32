package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class HsdpSessionClient {
    public ActiveSessionRegistry activeSessions;
    public Context context;
    public boolean hpoaSupported;
    public String pendingDeepLink;
    public Provider provider;

    public static boolean isClosed(HsdpSessionClient p0) {
        return false;
    }
}
