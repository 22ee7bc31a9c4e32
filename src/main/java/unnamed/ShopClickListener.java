package unnamed;

import android.view.View;

import com.mimeno.jcross.g.Pages;

/**
 * The shop page's grids: 0 a shop item (its tip with a buy button), 1 an inventory item (its tip
 * with a sell button).
 */
public final class ShopClickListener implements View.OnClickListener {
    public final Pages.PageShop page;
    public final int kind;

    public ShopClickListener(Pages.PageShop page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (page.isBusy() || !page.screen.isClickAllowed(v, true) || !(v.getTag() instanceof ItemEntry)) {
            return;
        }
        ItemEntry entry = (ItemEntry) v.getTag();
        GuildScreen.showBuyDialog(page.activity, kind == 0, entry.item, null, page.buyListener);
    }
}
