package unnamed;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;

/**
 * Once billing is ready, reads the prices of the bourse's real-money offers (the page's offerIds, skus) and shows
 * them; an offer billing does not know keeps its "..." label.
 */
public final class OfferNamesCallback implements ReadyCallback {
    public final Pages.PageBourse page;

    public OfferNamesCallback(Pages.PageBourse page) {
        this.page = page;
    }

    @Override
    public void onReady() {
        String[] names = new String[page.offerIds.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = UApp.instance.billing.getProductPrice((String) page.offerIds.get(i));
        }
        onOfferNames(names);
    }

    public void onOfferNames(String[] names) {
        page.offerNames = names;
        if (!page.isClosed()) {
            page.refreshOffers();
        }
    }
}
