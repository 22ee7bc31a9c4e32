/*
 * Cancels a production when the screen allows the click and cancelProduction succeeds, then runs
 * onDone, which may be null.
 */
package unnamed;

import android.view.View;

/** Cancels a building's running production; its resources come back. */
public final class CancelClickListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final Building building;
    public final Runnable onDone;

    public CancelClickListener(GuildScreen screen, Object page, Building building, Runnable onDone, BaseActivity activity,
                               boolean bulk) {
        this.screen = screen;
        this.building = building;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        // The && chain stops early, so a refused click never reaches cancelProduction.
        if (screen.isClickAllowed(this, true) && BoardState.instance.cancelProduction(building) && onDone != null) {
            onDone.run();
        }
    }
}
