package unnamed;

import android.content.DialogInterface;

import com.mimeno.jcross.g.PageDungeon;

/**
 * Dismiss listeners of the dungeon page's dialogs, by mode: 0 the item-187 bottom dialog (the page
 * forgets it), 1 the loot dialog of a finished autonomous run (SwitchRunnable 18 puts the page back from the
 * run's view to the door list), 9 a door dialog (the page is refreshed: the door may have been entered).
 */
public class DungeonDismissListener implements DialogInterface.OnDismissListener {
    public final PageDungeon page;
    public final int mode;

    public DungeonDismissListener(PageDungeon page, int mode) {
        this.page = page;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                page.restingDialog = null;
                break;
            case 1:
                if (page.activity != null) {
                    new SwitchRunnable(18, this).run();
                }
                break;
            default:
                if (page.activity != null) {
                    page.refresh(true);
                }
                break;
        }
    }
}
