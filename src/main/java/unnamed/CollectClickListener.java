/*
 * Collects one building's finished goods when the office's collect button for it is tapped. The
 * list passed to the page holds only the building given to the constructor, so only that building
 * is collected; bulk is passed through unchanged.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.g.PageOffice;

import java.util.ArrayList;

/** The office's collect button of a building: its finished goods go to the warehouse. */
public final class CollectClickListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final Object page;
    public final Building building;
    public final BaseActivity activity;
    public final boolean bulk;
    public final ProductRowHolder row;

    public CollectClickListener(GuildScreen screen, Object page, Building building, BaseActivity activity, Object helper,
                                Object resultSink, boolean bulk, ProductRowHolder row) {
        this.screen = screen;
        this.page = page;
        this.building = building;
        this.activity = activity;
        this.bulk = bulk;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when the screen refuses the click or the page is not the office page.
        if (!screen.isClickAllowed(this, true) || !(page instanceof PageOffice)) {
            return;
        }
        ArrayList<Building> only = new ArrayList<>();
        only.add(building);
        ((PageOffice) page).collectProducts(false, false, bulk, only);
    }
}
