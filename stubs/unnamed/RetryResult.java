package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by DispatchRunnable, TaskRunnable2; members as their callers use them.
public class RetryResult {
}
