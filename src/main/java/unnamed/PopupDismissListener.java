package unnamed;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final GuildScreen owner;
    public final BaseActivity activity;

    public PopupDismissListener(GuildScreen owner, BaseActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    /** A tip popup of the activity with no guild screen (GuildClickListener's buff popup). */
    public PopupDismissListener(int kind, BaseActivity activity) {
        this(null, activity);
    }

    @Override
    public void onDismiss() {
        GuildScreen.sLastTipTime = System.currentTimeMillis();
        var actor = this.owner;
        // the popup is remembered by the activity (GuildScreen.showPopup keeps it in popupRef)
        if (actor != null) actor.activity.popupRef = null;
        activity.activePopup = null;
    }
}
