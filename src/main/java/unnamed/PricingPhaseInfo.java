/*
 * Reads a pricing-phase JSON object but keeps only formattedPrice; the other keys are read and
 * discarded, and missing keys fall back to the opt method defaults instead of throwing.
 */
package unnamed;

import org.json.JSONObject;

public final class PricingPhaseInfo {
    public final String formattedPrice;
    public PricingPhaseInfo(JSONObject json) {
        json.optString("billingPeriod");
        json.optString("priceCurrencyCode");
        this.formattedPrice = json.optString("formattedPrice");
        json.optLong("priceAmountMicros");
        json.optInt("recurrenceMode");
        json.optInt("billingCycleCount");
    }
}
