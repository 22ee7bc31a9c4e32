package unnamed;

import android.app.Activity;

// Stand-in for renamed library internals (unidentified library) used by HsdpForwardingCallback and by stand-ins HsdpSessionClient; members as their callers use them.
public class ActiveSessionRegistry {
    public void remove(Activity p0) {
    }
}
