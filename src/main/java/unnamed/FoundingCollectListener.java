/*
 * A click handler that collects founding type through BoardState.instance.collectFounding; it
 * plays the coin sound and runs onDone only when the click is allowed.
 */
package unnamed;

import android.view.View;

/** Collects a founding's goods into the warehouse, then runs the page's callback. */
public final class FoundingCollectListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final int type;
    public final Runnable onDone;

    public FoundingCollectListener(GuildScreen screen, BasePage page, int type, CloudSyncActivity activity, Runnable onDone) {
        this.screen = screen;
        this.type = type;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        // A refused click skips the collect. A result of zero or less means nothing was collected,
        // so there is no sound and no callback.
        if (screen.isClickAllowed(this, true) && BoardState.instance.collectFounding(type) > 0) {
            screen.playCoinSound();
            if (onDone != null) {
                onDone.run();
            }
        }
    }
}
