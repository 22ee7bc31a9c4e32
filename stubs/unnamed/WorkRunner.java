package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2; members as their callers use them.
public class WorkRunner {
    public WorkProcessor processor;
}
