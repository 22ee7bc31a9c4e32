// Stand-in for Play Billing's purchases listener: the purchases a query or a purchase flow found.
package unnamed;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesUpdated(BillingResponse result, List purchases);
}
