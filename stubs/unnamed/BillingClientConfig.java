// Stand-in for Play Billing's BillingClient.Builder.
package unnamed;

import com.mimeno.jcross.UApp;

public final class BillingClientConfig {
    public final UApp app;
    public PurchaseManager purchasesListener;
    public GamesLogger pendingPurchases;
    public boolean enabled;

    public BillingClientConfig(UApp app) { this.app = app; }

    /** The extended client is for alternative billing, which the app does not ask for. */
    public boolean useExtendedClient() { return false; }
}
