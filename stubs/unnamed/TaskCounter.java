package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable; members as their callers use them.
public class TaskCounter {
    public void onTaskFinished() {
    }
}
