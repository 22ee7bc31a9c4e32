package unnamed;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final GuildScreen owner;
    public final BaseActivity activity;

    public PopupDismissListener(GuildScreen owner, BaseActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        GuildScreen.sLastTipTime = System.currentTimeMillis();
        var actor = this.owner;
        if (actor != null) actor.popupRef = null;
        activity.activePopup = null;
    }
}
