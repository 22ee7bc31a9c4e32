package unnamed;

import androidx.work.impl.workers.ConstraintTrackingWorker;
import java.util.List;
import java.util.Set;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2, TaskRunnable2 and by stand-ins TrackedWorkScheduler; members as their callers use them.
public class WorkConstraintsTracker {
    public WorkConstraintsTracker() {
    }

    public WorkConstraintsTracker(Object p0, Object p1, ConstraintTrackingWorker p2) {
    }

    public boolean a(String p0) {
        return false;
    }

    public void b(List p0) {
    }

    public void replace(Set p0) {
    }
}
