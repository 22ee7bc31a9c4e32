package unnamed;

import android.view.View;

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
                GuildScreen tutorialHost = this.view.tutorialHost;
                if (tutorialHost.activity != null && tutorialHost.session != null) {
                    View rootView = tutorialHost.rootView;
                    if (rootView != null && tutorialHost.tutorialActive) {
                        rootView.postDelayed(new GuildScreenTask(tutorialHost, 8), 1000L);
                    }
                }
                return;
            default:
                this.view.invalidate();
                return;
        }
    }
}
