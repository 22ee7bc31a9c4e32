/*
 * Popup dismissal handler whose kind picks the effect: kind 0 stamps GuildScreen.sLastTipTime and
 * clears the activity's popup, kind 1 stamps the activity's own popupDismissTime and clears its
 * popup, and any other kind forwards to DismissTarget.onDismissed.
 */
package unnamed;

import android.widget.PopupWindow;

public final class TaggedDismissListener implements PopupWindow.OnDismissListener {
    public final int kind;
    public final Object target;

    public TaggedDismissListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss() {
        // target must be the type each case casts to, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                GuildScreen.sLastTipTime = System.currentTimeMillis();
                ((BaseActivity) target).popup = null;
                break;
            case 1:
                final BaseActivity baseActivity = (BaseActivity) target;
                baseActivity.popupDismissTime = System.currentTimeMillis();
                baseActivity.popup = null;
                break;
            default:
                ((DismissTarget) target).onDismissed();
                break;
        }
    }
}
