package androidx.work.impl.foreground;

import android.app.NotificationManager;
import android.app.Service;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class SystemForegroundService extends Service {
    public NotificationManager mNotificationManager;
}
