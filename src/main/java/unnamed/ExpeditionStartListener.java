package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.g.Pages;

/**
 * The treasure-map dialog's start button (ExpeditionClickListener): pays the map's costs and starts its
 * expedition, then closes the dialog and redraws the page.
 */
public final class ExpeditionStartListener implements View.OnClickListener {
    public final Pages.PageExpedition page;
    public final Dialog dialog;
    public final ItemEntry entry;

    public ExpeditionStartListener(Pages.PageExpedition page, Dialog dialog, ItemEntry entry) {
        this.page = page;
        this.dialog = dialog;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        BoardState state = BoardState.instance;
        if (state.startExpedition(entry.item.itemId)) {
            page.screen.playSound(R.raw.sound_expedition_start, true);
            page.inventoryAdapter.notifyDataSetChanged();
            page.updateMap();
            page.refreshBuffs();
        }
    }
}
