package unnamed;

import android.view.View;

/**
 * Shows the pet list's mode buttons (BestiaryDialogs.showBeastListDialog) as the adapter's mode
 * is: the shop (sell) and morph buttons are selected while their mode is on; the morph button
 * is shown only when morphing is available.
 */
public class ModeButtonUpdater implements Runnable {
    public final PetListAdapter adapter;
    public final View morphButton;
    public final View shopButton;
    public final boolean morphAvailable;

    public ModeButtonUpdater(PetListAdapter adapter, View morphButton, View shopButton, boolean morphAvailable) {
        this.adapter = adapter;
        this.morphButton = morphButton;
        this.shopButton = shopButton;
        this.morphAvailable = morphAvailable;
    }

    @Override
    public void run() {
        morphButton.setVisibility(morphAvailable ? View.VISIBLE : View.GONE);
        morphButton.setSelected(adapter.morphMode);
        shopButton.setSelected(adapter.sellMode);
    }
}
