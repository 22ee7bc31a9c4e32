package unnamed;

import com.mimeno.jcross.g.Pages;

/**
 * The cauldron page's tasks: 0 uses a full cauldron, 1 (the brew listener, run when items were
 * thrown in) refreshes the fill level and the inventory, and uses the cauldron once it is full.
 */
public final class CauldronRunnable implements Runnable {
    public final Pages.PageCauldron page;
    public final int kind;

    public CauldronRunnable(Pages.PageCauldron page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (page.isClosed()) {
            return;
        }
        if (kind == 1) {
            page.inventoryAdapter.notifyDataSetChanged();
            page.updateProgress(true);
        }
        page.useCauldron();
    }
}
