package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable; members as their callers use them.
public class BillingResultFactory {
    public static BillingResultInfo create(Integer p0, String p1) {
        return null;
    }
}
