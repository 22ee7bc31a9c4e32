package unnamed;

import android.view.View;

/** A pair of mutually exclusive buttons: which 0 selects the first, 1 the second. */
public final class ToggleRowListener implements View.OnClickListener {
    public final View first;
    public final View second;
    public final int which;

    public ToggleRowListener(View first, View second, int which) {
        this.first = first;
        this.second = second;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        first.setSelected(which == 0);
        second.setSelected(which == 1);
    }
}
