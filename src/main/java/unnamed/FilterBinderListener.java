package unnamed;

import android.view.View;

/** Buttons of the filter dialog that act on its binder: 0 flips "either side in range", 1 resets the filter. */
public final class FilterBinderListener implements View.OnClickListener {
    public final FilterSettingsBinder binder;
    public final int kind;

    public FilterBinderListener(FilterSettingsBinder binder, int kind) {
        this.binder = binder;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        FilterSettingsBinder binder = this.binder;
        if (kind == 0) {
            binder.anySides = !binder.anySides;
            binder.sidesIcon.setImageResource(binder.anySides ? com.mimeno.jcross.R.drawable.ic_sides_any : com.mimeno.jcross.R.drawable.ic_sides_both);
        } else {
            binder.bindSettings(false, new FilterSettings());
        }
    }
}
