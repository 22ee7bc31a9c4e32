package androidx.work.impl.foreground;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class SystemForegroundService extends Service {
    public NotificationManager mNotificationManager;

    public IBinder onBind(Intent p0) {
        return null;
    }
}
