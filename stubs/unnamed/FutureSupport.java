package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CancellableTask, FailedFuture, FutureWrapper; members as their callers use them.
public class FutureSupport {
    public static boolean checksEnabled;
}
