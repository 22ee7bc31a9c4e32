package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class BillingLog {
    public static void warn(String p0, String p1) {
    }
}
