// Stand-in for Play Billing's purchases query: answers with what the stand-in store says the user owns.
package unnamed;

import java.util.concurrent.Callable;

public final class PurchasesQueryTask implements Callable<Object> {
    public final BillingConnection client;
    public final PurchasesListener callback;
    public final String productType;

    public PurchasesQueryTask(BillingConnection client, PurchasesListener callback, String productType) {
        this.client = client;
        this.callback = callback;
        this.productType = productType;
    }

    @Override
    public Object call() {
        callback.onPurchasesUpdated(new BillingResponse(BillingResponse.OK, ""), client.owned(productType));
        return null;
    }
}
