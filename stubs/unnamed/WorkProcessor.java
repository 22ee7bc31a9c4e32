package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by DispatchRunnable2, StopWorkRunnable, WorkRunnable and by stand-ins WorkRunner; members as their callers use them.
public class WorkProcessor {
    public void onExecuted(String p0, boolean p1) {
    }

    public void start(VariantHolder p0, String p1) {
    }
}
