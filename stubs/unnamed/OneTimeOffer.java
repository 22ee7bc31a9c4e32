// Stand-in for Play Billing's ProductDetails.OneTimePurchaseOfferDetails.
package unnamed;

/**
 * Carries no price micros or currency code, unlike Play Billing's class.
 */
public final class OneTimeOffer {
    public final String formattedPrice;
    public final String offerToken;

    public OneTimeOffer(String formattedPrice, String offerToken) {
        this.formattedPrice = formattedPrice;
        this.offerToken = offerToken;
    }
}
