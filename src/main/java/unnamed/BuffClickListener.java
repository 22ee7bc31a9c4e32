package unnamed;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A food of a pet's buff picker (GuildClickListener 4): the pet eats one (from the running level's bag, else from the
 * guild's warehouse); its satiety timer gets the food's satiety and the food's effect; the popup closes and the list
 * refreshes (onDone).
 */
public final class BuffClickListener implements View.OnClickListener {
    public final PopupWindow popup;
    public final BuildingRef pet;
    public final Runnable onDone;
    public final int kind;

    public BuffClickListener(PopupWindow popup, BuildingRef pet, Runnable onDone, int kind) {
        this.popup = popup;
        this.pet = pet;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        Item2 food = (Item2) v.getTag();
        BoardState state = BoardState.instance;
        Inventory bag = state.activeDialog != null ? state.activeDialog.player.items : state.inventory;
        GuildScreen.sLastTipTarget = null;
        popup.dismiss();
        if (bag.tryConsume(food.itemId, 1)) {
            pet.timer += food.satiety;
            pet.effect = food;
            state.markChanged(true);
            onDone.run();
        }
    }
}
