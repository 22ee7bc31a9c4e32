// Stand-in for Play Billing's ProductDetails.SubscriptionOfferDetails: an offer token and its price phases.
package unnamed;

import java.util.ArrayList;

public final class SubscriptionOffer {
    public final String offerToken;
    public final Pricing pricing;

    public SubscriptionOffer(String offerToken, ArrayList phases) {
        this.offerToken = offerToken;
        this.pricing = new Pricing(phases);
    }

    public static final class Pricing {
        public final ArrayList phases;

        Pricing(ArrayList phases) { this.phases = phases; }
    }
}
