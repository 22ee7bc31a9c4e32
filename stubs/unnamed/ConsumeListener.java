// Stand-in for Play Billing's ConsumeResponseListener.
package unnamed;

public interface ConsumeListener {
    void onConsumeResponse(BillingResponse result, String purchaseToken);
}
