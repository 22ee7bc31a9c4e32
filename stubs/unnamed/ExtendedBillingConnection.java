// Stand-in for Play Billing's extended client (alternative billing); here it is the plain stand-in client.
package unnamed;

import android.content.Context;

public class ExtendedBillingConnection extends BillingConnection {
    public ExtendedBillingConnection(GamesLogger pendingPurchases, Context app, BillingListener listener, BillingClientConfig config) {
        super(pendingPurchases, app, listener, config);
    }

    public ExtendedBillingConnection(GamesLogger pendingPurchases, Context app, BillingClientConfig config) {
        super(pendingPurchases, app, config);
    }
}
