package unnamed;

import android.view.View;

/**
 * The check boxes of the filter dialog. A tap flips the box; black-and-white and colour never
 * both end up off, nor do all three progress states.
 */
public final class FilterButtonListener implements View.OnClickListener {
    public final View blackWhite;
    public final View colored;
    public final FilterSettingsBinder binder;
    public final FilterSettings settings;
    public final View notStarted;
    public final View started;
    public final View solved;

    public FilterButtonListener(View blackWhite, View colored, FilterSettingsBinder binder, FilterSettings settings,
            View notStarted, View started, View solved) {
        this.blackWhite = blackWhite;
        this.colored = colored;
        this.binder = binder;
        this.settings = settings;
        this.notStarted = notStarted;
        this.started = started;
        this.solved = solved;
    }

    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());
        if (!blackWhite.isSelected() && !colored.isSelected()) {
            (v == blackWhite ? colored : blackWhite).setSelected(true);
        }
        if (!notStarted.isSelected() && !started.isSelected() && !solved.isSelected()) {
            v.setSelected(true);
        }
        binder.updateEnabledState();
    }
}
