package androidx.work.impl.background.systemalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class ConstraintProxy$StorageNotLowProxy extends BroadcastReceiver {
    public void onReceive(Context p0, Intent p1) {
    }
}
