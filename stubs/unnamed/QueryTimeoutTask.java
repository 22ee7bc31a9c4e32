// Stand-in for Play Billing's query timeout: the query is answered with a timeout and no purchases.
package unnamed;

import java.util.ArrayList;

public final class QueryTimeoutTask implements Runnable {
    public final BillingConnection client;
    public final int kind;
    public final PurchasesListener callback;

    public QueryTimeoutTask(BillingConnection client, int kind, PurchasesListener callback) {
        this.client = client;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onPurchasesUpdated(new BillingResponse(BillingResponse.SERVICE_TIMEOUT, "Timeout communicating with service."), new ArrayList());
    }
}
