package unnamed;

import android.content.Context;
import java.util.UUID;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class UpdateTask implements Runnable {
    public UpdateTask() {
    }

    public UpdateTask(NotificationUpdater p0, TaskHolder p1, UUID p2, ForegroundDetails p3, Context p4, int p5, boolean p6) {
    }

    public void run() {
    }
}
