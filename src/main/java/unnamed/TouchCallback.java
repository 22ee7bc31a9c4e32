package unnamed;

import com.mimeno.jcross.g.GuildMapView;

/** Redraws the guild map after something its tap started has finished. */
public final class TouchCallback implements Runnable {
    public final int kind;
    public final GuildMapView view;

    public TouchCallback(int kind, GuildMapView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        view.invalidate();
        if (view.tutorialHost != null) {
            view.tutorialHost.refresh(true, true, true, false);
        }
    }
}
