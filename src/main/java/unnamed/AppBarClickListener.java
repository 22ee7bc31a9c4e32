package unnamed;

import android.view.View;

/**
 * Clicks of the app bar: kind 0 the back/home area, kind 1 a bar button (its id goes to
 * onMenuItemSelected while the button is enabled).
 */
public final class AppBarClickListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final int kind;

    public AppBarClickListener(BaseActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (!activity.passesDebounce()) {
            return;
        }
        if (kind == 0) {
            activity.handleBack();
        } else if (!(v instanceof AppBarButton) || ((AppBarButton) v).enabled) {
            activity.dismissPopup();
            activity.onMenuItemSelected(v.getId());
        }
    }
}
