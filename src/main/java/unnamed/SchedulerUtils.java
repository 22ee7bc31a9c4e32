/*
 * Hands stored work specs to a list of schedulers. Inside one transaction it loads the specs
 * eligible under processor.schedulerLimit and the list from allWork, and stamps each eligible spec
 * as scheduled with the current time. Only after the transaction ends do limited schedulers get
 * the eligible specs and the other schedulers get the allWork list.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SchedulerUtils {
    public static final String TAG = Logger2.makeTag("Schedulers");

    public static void scheduleWork(WorkConfiguration processor, WorkDatabase workDatabase, List schedulers) {
        ArrayList scheduledWork;
        ArrayList hasMore;
        // A null or empty scheduler list returns before any database access, so no spec is marked
        // as scheduled.
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }

        SpecDao dao = workDatabase.workSpecDao();
        workDatabase.beginTransaction();

        try {
            int generation = processor.schedulerLimit;
            Registry registry = (Registry) dao;
            scheduledWork = registry.eligibleWork(generation);
            hasMore = registry.allWork();

            if (scheduledWork.size() > 0) {
                // One timestamp is read for the whole batch, so every spec marked in a call shares
                // it.
                long currentTime = System.currentTimeMillis();
                Iterator scheduledWork1 = scheduledWork.iterator();
                while (scheduledWork1.hasNext()) {
                    WorkSpec anInt = (WorkSpec) scheduledWork1.next();
                    registry.markScheduled(anInt.id, currentTime);
                }
            }

            workDatabase.setTransactionSuccessful();
        } finally {
            // endTransaction runs even when a query throws; without setTransactionSuccessful the
            // marks are not committed.
            workDatabase.endTransaction();
        }

        // Schedulers are called outside the transaction. If the transaction block threw, the
        // exception propagates and no scheduler is reached.
        if (scheduledWork.size() > 0) {
            WorkSpec[] eligibleSpecs = (WorkSpec[]) scheduledWork.toArray(new WorkSpec[scheduledWork.size()]);
            Iterator scheduler = schedulers.iterator();
            while (scheduler.hasNext()) {
                WorkScheduler scheduler1 = (WorkScheduler) scheduler.next();
                if (scheduler1.isLimited()) {
                    scheduler1.schedule(eligibleSpecs);
                }
            }
        }

        if (hasMore.size() > 0) {
            WorkSpec[] allSpecs = (WorkSpec[]) hasMore.toArray(new WorkSpec[hasMore.size()]);
            Iterator scheduler = schedulers.iterator();
            while (scheduler.hasNext()) {
                WorkScheduler scheduler2 = (WorkScheduler) scheduler.next();
                if (!scheduler2.isLimited()) {
                    scheduler2.schedule(allSpecs);
                }
            }
        }
    }
}
