package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DispatchRunnable; members as their callers use them.
public class BillingResultFactory {
    public static BillingResultInfo create(Integer p0, String p1) {
        return null;
    }
}
