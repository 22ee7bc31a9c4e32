package unnamed;

import androidx.work.impl.WorkDatabase;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class WorkManagerImpl {
    public WorkDatabase c;

    public static WorkManagerImpl b(Object p0) {
        return null;
    }
}
