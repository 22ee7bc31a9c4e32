package unnamed;

import androidx.work.impl.WorkDatabase;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable2; members as their callers use them.
public class WorkManagerImpl {
    public WorkDatabase c;

    public static WorkManagerImpl b(Object p0) {
        return null;
    }
}
