package unnamed;

import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/**
 * One listener for three toggles chosen by kind: 0 names, 1 tags, any other value symbols. Built with two
 * flags instead (the author dialog's favourite and hidden buttons), it turns its flag over, clears the other
 * one when set (an author is not both), and refreshes the buttons.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final MA activity;
    public final View toggleView;

    public final java.util.concurrent.atomic.AtomicBoolean flag, otherFlag;
    public final Runnable refresh;

    public ToggleClickListener(MA activity, View view2, int i) {
        this.kind = i;
        this.activity = activity;
        this.toggleView = view2;
        this.flag = this.otherFlag = null;
        this.refresh = null;
    }

    public ToggleClickListener(java.util.concurrent.atomic.AtomicBoolean flag, java.util.concurrent.atomic.AtomicBoolean otherFlag,
            Runnable refresh, int i) {
        this.kind = i;
        this.activity = null;
        this.toggleView = null;
        this.flag = flag;
        this.otherFlag = otherFlag;
        this.refresh = refresh;
    }

    /** The cauldron's throw dialog (ActionClickListener6 16): its x7 and unlimited toggles; otherView the other one. */
    public PageIndicator indicator;
    public View otherView;

    public ToggleClickListener(PageIndicator indicator, View toggleView, View otherView) {
        this.kind = -1;
        this.activity = null;
        this.toggleView = toggleView;
        this.flag = this.otherFlag = null;
        this.refresh = null;
        this.indicator = indicator;
        this.otherView = otherView;
    }

    @Override
    public final void onClick(View view) {
        if (indicator != null) {
            // x7 throws lots of seven; unlimited (with x7 only) lifts the cap of seven lots.
            boolean on = !toggleView.isSelected();
            toggleView.setSelected(on);
            if (toggleView.getId() == com.mimeno.jcross.R.id.chkBatch) {
                indicator.weekMode = on;
                if (!on) {
                    indicator.noLimit = false;
                    otherView.setSelected(false);
                }
            } else {
                indicator.noLimit = on;
                if (on) {
                    indicator.weekMode = true;
                    otherView.setSelected(true);
                }
            }
            indicator.updateMaxPages();
            indicator.refresh();
            return;
        }
        if (flag != null) {
            flag.set(!flag.get());
            if (flag.get()) {
                otherFlag.set(false);
            }
            refresh.run();
            return;
        }
        int i = this.kind;
        View view2 = this.toggleView;
        MA activity = this.activity;
        switch (i) {
            case 0:
                activity.showNames = !activity.showNames;
                UApp app = UApp.instance;
                // Only the names toggle marks prefs dirty, records that the user was asked, and
                // saves at once.
                app.prefsDirty = true;
                app.putBoolean("show_names", activity.showNames);
                UApp.instance.putBoolean("show_names_asked", true);
                UApp.instance.savePrefs();
                // The view's selected state mirrors the flag; notifyDataSetChanged redraws the
                // list with the new setting.
                view2.setSelected(activity.showNames);
                activity.adapter.notifyDataSetChanged();
                return;
            case 1:
                activity.showTags = !activity.showTags;
                // Tags and symbols only put the value and do not call savePrefs here.
                UApp.instance.putBoolean("show_tags", activity.showTags);
                view2.setSelected(activity.showTags);
                activity.adapter.notifyDataSetChanged();
                return;
            default:
                activity.showSymbols = !activity.showSymbols;
                UApp.instance.putBoolean("SHOW_SYMBOLS", activity.showSymbols);
                view2.setSelected(activity.showSymbols);
                activity.adapter.notifyDataSetChanged();
                return;
        }
    }
}
