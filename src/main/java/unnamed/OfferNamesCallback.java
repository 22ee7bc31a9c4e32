package unnamed;

import com.mimeno.jcross.g.Pages;

/**
 * Receives the names (titles with prices) of the bourse's real-money offers from billing, in the
 * order of the page's offerIds, and shows them.
 */
public final class OfferNamesCallback {
    public final Pages.PageBourse page;

    public OfferNamesCallback(Pages.PageBourse page) {
        this.page = page;
    }

    public void onOfferNames(String[] names) {
        page.offerNames = names;
        if (!page.isClosed()) {
            page.refreshOffers();
        }
    }
}
