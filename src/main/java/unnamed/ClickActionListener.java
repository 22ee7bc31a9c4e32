/*
 * Click handler whose action number chooses one of two behaviours over a shared PurchaseTask.
 * Action 0 shows a tip for the Item2 stored in the clicked view's tag. Any other action tries to
 * unlock the task's MenuItem2 by paying its hints, then dismisses the dialog, plays a sound and
 * runs the optional callback.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.LimitedLinearLayout;

public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final PurchaseTask host;

    public ClickActionListener(PurchaseTask purchaseTask, int action) {
        this.action = action;
        this.host = purchaseTask;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MenuItem2 menuItem2;
        switch (this.action) {
            case 0:
                // Views whose tag is not an Item2 are ignored, so no tip appears.
                Object tag = view.getTag();
                if (tag instanceof Item2) {
                    PurchaseTask purchaseTask = this.host;
                    GuildScreen.showItemTip((BaseActivity) purchaseTask.activity, null, view, (LimitedLinearLayout) purchaseTask.layout, true, (Item2) tag, false, false, false, 2);
                }
                break;
            default:
                Game2 game2 = Game2.instance;
                menuItem2 = (MenuItem2) this.host.entry;
                game2.getClass();
                // The item must be enabled, must not be locked, and its flags must not exceed the
                // game's bonus; if any check fails, the click does nothing.
                if (menuItem2.isEnabled() && menuItem2.flags <= game2.bonus && !menuItem2.isLocked()) {
                    int i = menuItem2.index;
                    // An index of 0 skips the unit lookup; any other index must name an available
                    // unit.
                    if (i == 0 || game2.getUnitById(i).isAvailable()) {
                        // The unlock, tracking, dismissal and callback happen only if applyIfValid
                        // accepts the hints with argument 1.
                        if (game2.applyIfValid(menuItem2.hints, 1)) {
                            menuItem2.onSelect();
                            game2.markChanged(true);
                            UApp.instance.trackEvent("gu_unlock_" + menuItem2.getTitle() + "_" + menuItem2.level, false);
                            ((Dialog) this.host.dialog).dismiss();
                            ((GuildScreen) this.host.owner).playSound(R.raw.combat, true);
                            Runnable runnable = (Runnable) this.host.callback;
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                }
                break;
        }
    }
}
