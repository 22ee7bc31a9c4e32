/*
 * Runnable base whose run calls runWork and stores either success or a FailureResult holding the
 * thrown error. cancelWorkChain marks a work id and its dependents as cancelled, stops the id in
 * the processor and tells each scheduler to cancel it.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.LinkedList;
import java.util.List;

public abstract class WorkRunnable implements Runnable {

    public final ColorPreset result = new ColorPreset();

    public abstract void runWork();

    @Override
    public final void run() {
        try {
            runWork();
            result.set(ColorPreset.SUCCESS);
        } catch (Throwable throwable) {
            result.set(new FailureResult(throwable));
        }
    }

    public static void cancelWorkChain(WorkManagerContext workManager, String id) {
        WorkDatabase workDatabase = workManager.workDatabase;
        WorkSpecStore workDao = workDatabase.workSpecDao();
        DependencyStore dependencyDao = workDatabase.dependencyDao();
        LinkedList<String> dequeue = new LinkedList<>();
        dequeue.add(id);
        while (!dequeue.isEmpty()) {
            String current = dequeue.remove();
            WorkSpecStoreImpl workSpecDao = (WorkSpecStoreImpl) workDao;
            int state = workSpecDao.getState(current);
            // States 3 and 4 are left unchanged and every other state becomes 6. Dependents are
            // queued either way, so the walk covers the whole chain.
            if (state != 3 && state != 4) {
                workSpecDao.setState(6, current);
            }
            dequeue.addAll(((ColorPreset) dependencyDao).getDependents(current));
        }
        WorkProcessor processor = workManager.processor;
        // Under the processor lock, the id is recorded as cancelled and removed from the
        // foreground map, or else from the enqueued map. updateForegroundState runs only when a
        // foreground worker was removed.
        synchronized (processor.lock) {
            Logger2.getInstance().logDebug(WorkProcessor.TAG, "Processor cancelling " + id);
            processor.cancelledIds.add(id);
            WorkerRunner entry = (WorkerRunner) processor.foregroundWorkers.remove(id);
            boolean hasEntry = entry != null;

            if (entry == null) {
                entry = (WorkerRunner) processor.enqueuedWorkers.remove(id);
            }

            WorkProcessor.interrupt(id, entry);

            if (hasEntry) {
                processor.updateForegroundState();
            }
        }
        for (WorkScheduler listener : (List<WorkScheduler>) workManager.schedulers) {
            listener.cancel(id);
        }
    }

}
