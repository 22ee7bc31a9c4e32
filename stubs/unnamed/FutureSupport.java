package unnamed;

// Stand-in for renamed library internals (unidentified library) used by FailedFuture and by 2 library files that nothing calls; members as their callers use them.
public class FutureSupport {
    public static boolean checksEnabled;
}
