package unnamed;

import android.view.View;

/** Flips a toggle view; both "started first" views of the sort dialog share the first one. */
public final class SortToggleListener implements View.OnClickListener {
    public final View toggle;
    public final int kind;

    public SortToggleListener(View toggle, int kind) {
        this.toggle = toggle;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        toggle.setSelected(!toggle.isSelected());
    }
}
