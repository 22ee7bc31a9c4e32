package androidx.profileinstaller;

import android.content.BroadcastReceiver;

// Stand-in for library internals (androidx.profileinstaller) that the mixed classes reach; members as their callers use them.
public class ProfileInstallReceiver extends BroadcastReceiver {
}
