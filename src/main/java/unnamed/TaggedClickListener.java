/*
 * Handles a click by its kind and by the owner's runtime type. A kind whose owner or tag has
 * another type does nothing.
 */
package unnamed;

import android.view.View;

/**
 * 26: the building dialog's warehouse toggle (the costs show the warehouse stock); 25: learn the
 * tech the button is for, in the techs list.
 */
public final class TaggedClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object tag;

    public TaggedClickListener(Object owner, int kind, Object tag) {
        this.owner = owner;
        this.kind = kind;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        if (kind == 26 && owner instanceof BuildingDialog) {
            BuildingDialog d = (BuildingDialog) owner;
            // refreshAll redraws the dialog so the costs follow the toggled flag.
            d.showWarehouse = !d.showWarehouse;
            d.refreshAll();
        } else if (kind == 25 && owner instanceof ClassesDialog && tag instanceof Tech) {
            ClassesDialog d = (ClassesDialog) owner;
            Tech tech = (Tech) tag;
            BoardState state = BoardState.instance;
            // && short-circuits, so resources are applied only when canResearch allows the tech.
            // When either check fails, nothing is learned and the dialog stays open.
            if (state.canResearch(d.building, tech, null, null) && state.applyIfValid(tech.resources, 1)) {
                tech.learned = true;
                // Each tech owns bit tech.id of the mask, so id 3 sets the bit worth 8.
                d.building.techMask |= 1 << tech.id;
                state.markChanged(true);
                ((android.app.Dialog) d.dialog).dismiss();
            }
        }
    }
}
