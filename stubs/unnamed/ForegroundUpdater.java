package unnamed;

import androidx.work.ListenableWorker;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public class ForegroundUpdater {
    public ListenableWorker worker;
}
