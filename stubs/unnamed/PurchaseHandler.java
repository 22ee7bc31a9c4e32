package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class PurchaseHandler {
    public void handle(BillingResponse p0) {
    }
}
