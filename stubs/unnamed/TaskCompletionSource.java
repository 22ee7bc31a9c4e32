package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder and by stand-ins ReportController; members as their callers use them.
public class TaskCompletionSource {
    public void trySetResult(Object p0) {
    }
}
