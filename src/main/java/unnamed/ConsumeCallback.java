package unnamed;

/**
 * The store answered a consumption. The item was granted before (its token is kept under tokenKey); if the store did
 * not take the consumption, the purchases are asked for again at the next refresh, so that it is consumed then.
 */
public final class ConsumeCallback implements ConsumeListener {
    public final PurchaseManager manager;
    public final int kind;
    public final String tokenKey;

    public ConsumeCallback(PurchaseManager manager, int kind, String tokenKey) {
        this.manager = manager;
        this.kind = kind;
        this.tokenKey = tokenKey;
    }

    @Override
    public void onConsumeResponse(BillingResponse result, String purchaseToken) {
        if (result.responseCode != BillingResponse.OK) {
            manager.lastInAppQueryTime = -300000L;
        }
    }
}
