package unnamed;

import androidx.work.ListenableWorker;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable; members as their callers use them.
public class ForegroundUpdater {
    public ListenableWorker worker;
}
