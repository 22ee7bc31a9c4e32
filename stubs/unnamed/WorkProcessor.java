package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2 and by stand-ins WorkRunner and by 2 library files that nothing calls; members as their callers use them.
public class WorkProcessor {
    public void onExecuted(String p0, boolean p1) {
    }

    public void start(VariantHolder p0, String p1) {
    }
}
