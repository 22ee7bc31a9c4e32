package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by DispatchRunnable2; members as their callers use them.
public class WorkRunner {
    public WorkProcessor processor;
}
