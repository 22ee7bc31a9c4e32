/*
 * Stops one work item inside a database transaction. It checks, under the processor lock, whether
 * the processor's work map tracks the item. It then force-stops the item, or first resets an
 * untracked item stored in state 2 to state 1 and then stops it normally. The result is logged and
 * the transaction committed.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

public final class StopWorkRunnable implements Runnable {
    public static final String TAG = Logger2.makeTag("StopWorkRunnable");

    public final WorkManagerContext workManager;
    public final String workSpecId;
    public final boolean forceStop;

    public StopWorkRunnable(WorkManagerContext workManager,
                            String workSpecId,
                            boolean forceStop) {
        this.workManager = workManager;
        this.workSpecId = workSpecId;
        this.forceStop = forceStop;
    }

    @Override
    public final void run() {
        WorkManagerContext workManager = this.workManager;
        WorkDatabase workDatabase = workManager.workDatabase;
        WorkProcessor processor = workManager.processor;

        WorkSpecAccess workSpecDao = workDatabase.workSpecDao();

        workDatabase.beginTransaction();
        try {
            String workSpecId = this.workSpecId;
            boolean isEnqueuedInProcessor;
            // workMap is read only while holding the processor's lock.
            synchronized (processor.lock) {
                isEnqueuedInProcessor = processor.workMap.containsKey(workSpecId);
            }
            boolean isStopped;
            // The forced path uses neither the map check nor the stored state.
            if (this.forceStop) {
                isStopped =
                        this.workManager.processor.forceStopWork(this.workSpecId);
            } else {
                if (!isEnqueuedInProcessor) {
                    String workSpecId2 = this.workSpecId;
                    Registry dao = (Registry) workSpecDao;
                    int state = dao.getState(workSpecId2);
                    if (state == 2) {
                        dao.setState(1, this.workSpecId);
                    }
                }
                isStopped =
                        this.workManager.processor.stopWork(this.workSpecId);
            }
            Logger2.getInstance().logDebug(TAG,
                    "StopWorkRunnable for " + this.workSpecId + "; Processor.stopWork = " + isStopped);
            // Reached only if nothing threw; otherwise endTransaction discards the state change
            // made above.
            workDatabase.setTransactionSuccessful();
        } finally {
            workDatabase.endTransaction();
        }
    }
}
