// Stand-in for Play Billing's BillingFlowParams.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Bare public fields and no builder, unlike Play Billing's BillingFlowParams, built through
 * newBuilder().
 */
public final class FlowParams {
    public boolean hasPackageName;
    public Object upgradeInfo;
    public ArrayList extraItems;
    public List productParams;
}
