/*
 * Click handler for an idle building's recipe entry. When the guild screen permits the click, it
 * opens a production dialog for the stored building and product, passing along the activity and
 * the completion callback.
 */
package unnamed;

import android.view.View;

/** A recipe of an idle building in the office: the production dialog opens for it. */
public final class ItemClickListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final Building building;
    public final BaseActivity activity;
    public final Runnable onDone;
    public final BuildingProduct product;

    public ItemClickListener(GuildScreen screen, Object page, Building building, boolean storageFormat, BaseActivity activity,
                             DelayedHint clickTask, Runnable onDone, DelayedHint dismissTask, boolean bulk, BuildingProduct product) {
        this.screen = screen;
        this.building = building;
        this.activity = activity;
        this.onDone = onDone;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        // isClickAllowed receives this listener and true; when it returns false, the click does
        // nothing and no dialog opens.
        if (screen.isClickAllowed(this, true)) {
            new GuildProdDialog().show(activity, screen, product, false, false, null, building, onDone);
        }
    }
}
