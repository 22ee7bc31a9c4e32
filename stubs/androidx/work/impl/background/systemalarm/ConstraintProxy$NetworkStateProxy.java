package androidx.work.impl.background.systemalarm;

import android.content.BroadcastReceiver;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class ConstraintProxy$NetworkStateProxy extends BroadcastReceiver {
}
