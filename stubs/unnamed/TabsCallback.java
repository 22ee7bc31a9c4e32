package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class TabsCallback {
    public void onMessageChannelReady(Bundle p0) {
    }

    public void onNavigationEvent(int p0, Bundle p1) {
    }
}
