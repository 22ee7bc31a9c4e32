package unnamed;

// Stand-in for renamed library internals (play-billing) used by DispatchRunnable; members as their callers use them.
public class BillingEventLogger {
    public void logEvent(int p0, int p1, BillingResultInfo p2) {
    }
}
