/*
 * Click handler for filter settings that either toggles the any-sides flag or resets the binder to
 * fresh default settings, depending on the action code.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.R;

public final class SideToggleClickListener implements View.OnClickListener {
    public final int action;
    public final FilterSettingsBinder binder;

    public SideToggleClickListener(FilterSettingsBinder binder, int action) {
        this.action = action;
        this.binder = binder;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                boolean oldSides = this.binder.anySides;
                this.binder.anySides = !oldSides;
                // The icon follows the new value: ic_sides_any when it is now true, ic_sides_both
                // when it is now false.
                this.binder.sidesIcon.setImageResource(!oldSides ? R.drawable.ic_sides_any : R.drawable.ic_sides_both);
                return;
            default:
                this.binder.bindSettings(false, new FilterSettings());
        }
    }
}
