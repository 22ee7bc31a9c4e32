package unnamed;

import androidx.work.ListenableWorker;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2; members as their callers use them.
public class WorkExecution {
    public static String TAG;
    public Object innerFuture;
    public Object result;
    public WorkSpec spec;
    public ListenableWorker worker;

    public void onWorkFinished() {
    }
}
