package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner; members as their callers use them.
public class UnlockReceiver extends BroadcastReceiver {
    public void onReceive(Context p0, Intent p1) {
    }
}
