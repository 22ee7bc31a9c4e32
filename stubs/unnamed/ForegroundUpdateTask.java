package unnamed;

import android.content.Context;
import androidx.work.ListenableWorker;

// Stand-in for renamed library internals (androidx-work) used by SequentialExecutorWorker; members as their callers use them.
public class ForegroundUpdateTask {
    public static String TAG;
    public Context context;
    public TaskHolder future;
    public NotificationUpdater updater;
    public WorkSpec workSpec;
    public ListenableWorker worker;
}
