package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

/**
 * A guild page's dialog closed (DismissActionListener kinds 18..20 of the original, given their own class: that mixed
 * class's other kinds are other screens'): 18 the office's loot dialog (a level gained shows its loot), 19 the
 * cauldron's loot dialog (the page refreshes, then a level gained shows its loot), 20 the expedition page's bottom
 * dialog (the page may open another).
 */
public final class PageDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public PageDismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 18: {
                GuildScreen screen = ((PageOffice) target).screen;
                if (screen != null)
                    screen.checkLevelUp(true);
                break;
            }
            case 19: {
                final Pages.PageCauldron cauldron = (Pages.PageCauldron) target;
                if (!cauldron.isBusy()) {
                    cauldron.updateProgress(false);
                    cauldron.inventoryAdapter.notifyDataSetChanged();
                    GuildScreen.levelUp(cauldron.activity, new Runnable() {
                        @Override
                        public void run() {
                            if (!cauldron.isClosed()) {
                                cauldron.inventoryAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;
            }
            case 20:
                ((ExpeditionClickListener) target).expedition.dialog = null;
                break;
        }
    }
}
