// Stand-in for Play Billing's listeners of a client: setup, product details found, purchases a flow ended with.
package unnamed;

import java.util.List;

public interface BillingListener {
    void onBillingSetupFinished(BillingResponse result);

    void onBillingServiceDisconnected();

    /** The product details asked for; details.target is the list of ProductInfo. */
    void postInAppResult(BillingResponse result, MultiTypeHolder details);

    /** A purchase flow ended: its result and the purchases it made (null when none). */
    void postSubsResult(BillingResponse result, List purchases);
}
