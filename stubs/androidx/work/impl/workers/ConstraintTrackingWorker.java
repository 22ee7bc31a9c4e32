/*
 * Every getter but getWorkerFactory returns null, while WorkManager's worker returns its context,
 * id, data and executors.
 */
package androidx.work.impl.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;
import java.util.UUID;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class ConstraintTrackingWorker extends ListenableWorker {
    public Object b;
    public Object c;
    public boolean d;
    public SettableFuture e;
    public ListenableWorker f;
    public static String g;

    public Object getApplicationContext() {
        return null;
    }

    public Object getBackgroundExecutor() {
        return null;
    }

    public UUID getId() {
        return null;
    }

    public androidx.work.Data getInputData() {
        return null;
    }

    public Object getTaskExecutor() {
        return null;
    }

    public androidx.work.WorkerFactory getWorkerFactory() {
        return new androidx.work.WorkerFactory();
    }
}
