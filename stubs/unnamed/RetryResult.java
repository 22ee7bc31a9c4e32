package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable, TaskRunnable2; members as their callers use them.
public class RetryResult {
}
