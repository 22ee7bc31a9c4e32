// Stand-in for Play Billing's ProductDetails.PricingPhase: the price as shown.
package unnamed;

public final class PricePhase {
    public final String formattedPrice;

    public PricePhase(String formattedPrice) { this.formattedPrice = formattedPrice; }
}
