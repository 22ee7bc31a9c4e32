package unnamed;

import androidx.work.impl.WorkDatabase;

// Stand-in for renamed library internals (androidx-work) used by TaskRunner; members as their callers use them.
public class Worker {
    public static String TAG;
    public WorkDatabase database;
}
