/*
 * Runnable that redraws a GuildMapView. Kind 1 redraws only when the view's tutorial host and that
 * host's root view both exist; kind 0 and every other kind always call invalidate.
 */
package unnamed;


import com.mimeno.jcross.g.GuildMapView;

public final class MapViewRunnable implements Runnable {
    public final int kind;
    public final GuildMapView view;

    public MapViewRunnable(GuildMapView guildMapView, int i) {
        this.kind = i;
        this.view = guildMapView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.view.invalidate();
                return;
            case 1:
                // The guild has no tutorial script in this build: the tutorial step only redraws.
                if (this.view.tutorialHost != null && this.view.tutorialHost.rootView != null) {
                    this.view.invalidate();
                }
                return;
            default:
                this.view.invalidate();
                return;
        }
    }
}
