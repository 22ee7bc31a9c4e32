package unnamed;

import android.app.Dialog;
import android.content.Context;

/**
 * The guild screen's dialog. Back first closes an open popup, then goes back in the screen's
 * page stack; with no page open it closes the screen.
 */
public final class PopupHolder extends Dialog {
    public final GuildScreen screen;

    public PopupHolder(GuildScreen screen, Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.screen = screen;
    }

    @Override
    public void onBackPressed() {
        CloudSyncActivity activity = screen.activity;
        if (activity != null && activity.dismissPopup()) {
            return;
        }
        screen.onBackPressed();
    }
}
