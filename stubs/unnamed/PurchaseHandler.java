package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CallbackConsumer; members as their callers use them.
public class PurchaseHandler {
    public void handle(BillingResponse p0) {
    }
}
