package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sell button of a pet's sell dialog (GuildClickListener 1): the pet leaves the guild for its price in coins,
 * once however often the button is tapped; the list then refreshes (onSold).
 */
public final class SellClickListener implements View.OnClickListener {
    public final AtomicInteger clicks;
    public final TextView noSpaceText;
    public final TextView okButton;
    public final TextView cancelButton;
    public final Dialog dialog;
    public final int price;
    public final BuildingRef pet;
    public final Runnable onSold;
    public final GuildScreen screen;

    public SellClickListener(AtomicInteger clicks, TextView noSpaceText, TextView okButton, TextView cancelButton,
                             Dialog dialog, int price, BuildingRef pet, Runnable onSold, GuildScreen screen) {
        this.clicks = clicks;
        this.noSpaceText = noSpaceText;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
        this.dialog = dialog;
        this.price = price;
        this.pet = pet;
        this.onSold = onSold;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        if (clicks.getAndIncrement() > 0) {
            return;
        }
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        if (BoardState.instance.sellPet(pet, price)) {
            screen.playSound(R.raw.coins2, true);
        }
        dialog.dismiss();
        onSold.run();
    }
}
