package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * The production dialog's OK: starts the production of count goods in the building (GuildProdDialog), crafts the
 * item (craftMode: the resources become one item) or launches a firework (fireworkMode: +2000 experience), then
 * closes the dialog and tells the caller (onDone, and the building dialog's callback).
 */
public final class ProduceClickListener implements View.OnClickListener {
    public final GuildProdDialog owner;
    public final Dialog dialog;
    public final Object callback;
    public final Building building;
    public final int soundRes;

    public ProduceClickListener(GuildProdDialog owner, Dialog dialog, Object callback, Building building, int soundRes) {
        this.owner = owner;
        this.dialog = dialog;
        this.callback = callback;
        this.building = building;
        this.soundRes = soundRes;
    }

    @Override
    public void onClick(View v) {
        BoardState state = BoardState.instance;
        boolean done;
        if (owner.fireworkMode || owner.craftMode) {
            done = state.hasEnoughResources(owner.product.resources, 1);
            if (done) {
                state.applyIfValid(owner.product.resources, 1);
                if (owner.fireworkMode) {
                    state.addExp(2000);
                } else {
                    state.inventory.add(owner.product.itemId, owner.product.outputAmount);
                }
                state.markChanged(true);
            }
        } else {
            done = building != null && state.startProduction(building, owner.product, owner.count);
        }
        dialog.dismiss();
        if (!done) {
            GuildScreen.showWarehouseFull(owner.activity);
            return;
        }
        if (owner.screen != null) {
            owner.screen.playSound(soundRes, true);
        }
        if (owner.onDone != null) {
            owner.onDone.run();
        }
        if (callback instanceof Runnable) {
            ((Runnable) callback).run();
        }
    }
}
