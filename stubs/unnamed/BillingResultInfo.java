package unnamed;

// Stand-in for renamed library internals (play-billing) that the mixed classes reach; members as their callers use them.
public class BillingResultInfo {
    public int responseCode;
}
