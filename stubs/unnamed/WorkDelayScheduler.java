package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable; members as their callers use them.
public class WorkDelayScheduler {
    public static String TAG;
    public Scheduler scheduler;
}
