/*
 * After a collect, refreshes an expedition page that is still open: its inventory list first, then
 * its map.
 */
package unnamed;

import com.mimeno.jcross.g.Pages;

/**
 * Runs after a founding's goods were collected: 1 refreshes the expedition page.
 */
public final class FoundingListener implements Runnable {
    public final int kind;
    public final Object page;

    public FoundingListener(int kind, Object page) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public void run() {
        // instanceof is false for a null page, and any other page type or a closed page is left
        // untouched.
        if (page instanceof Pages.PageExpedition && !((Pages.PageExpedition) page).isClosed()) {
            Pages.PageExpedition expedition = (Pages.PageExpedition) page;
            expedition.inventoryAdapter.notifyDataSetChanged();
            expedition.updateMap();
        }
    }
}
