package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.MA;

/**
 * A category or series link of a puzzle menu. A known category opens its list (filter 18); a
 * series opens its group (filter 19). An unknown one shows its real name on the first tap.
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final MA activity;
    public final boolean known;
    public final TextView view;
    public final String label;
    public final Dialog dialog;
    public final MapEntry group;
    public final int category;

    public CategoryClickListener(MA activity, boolean known, TextView view, String label, Dialog dialog, MapEntry group, int category) {
        this.activity = activity;
        this.known = known;
        this.view = view;
        this.label = label;
        this.dialog = dialog;
        this.group = group;
        this.category = category;
    }

    @Override
    public void onClick(View v) {
        if (!known && !label.contentEquals(view.getText())) {
            view.setText(label);
            return;
        }
        dialog.dismiss();
        if (group != null) {
            activity.currentEntry = group;
            activity.navigateTo(19, null, 5);
        } else {
            activity.openPuzzleByIndex(category, 5, false);
        }
    }
}
