// Stand-in for Play Billing's ProductDetails: a product the store lists, with its offers.
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    public final String productId;
    public final String productType;
    public final JSONObject json;
    public final List subscriptionOffers;
    private final OneTimeOffer oneTimeOffer;

    public ProductInfo(String productId, String productType, OneTimeOffer oneTimeOffer, List subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimeOffer = oneTimeOffer;
        this.subscriptionOffers = subscriptionOffers;
        // This JSON holds only productId and type, unlike Play Billing, whose store JSON also
        // carries title and description.
        JSONObject j = new JSONObject();
        try {
            j.put("productId", productId).put("type", productType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.json = j;
    }

    public OneTimeOffer oneTimeOffer() { return oneTimeOffer; }
}
