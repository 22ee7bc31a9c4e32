package unnamed;

// Stand-in for renamed library internals (play-billing) used by DispatchRunnable and by stand-ins BillingEventLogger, BillingResultFactory; members as their callers use them.
public class BillingResultInfo {
    public int responseCode;
}
