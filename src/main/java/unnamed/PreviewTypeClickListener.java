/*
 * Maps the clicked picture or label to a preview type, saves it under MAP_PREVIEW_TYPE, has the
 * activity rebuild its list, spacing and menu for it, and then closes the dialog. Pictures and
 * their labels share a type, so either one can be tapped.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/**
 * The preview size dialog: each picture and label picks a preview type (0 smallest, 3 small,
 * 1 medium, 2 big, 5 and 6 the grid sizes), which is saved and applied to the list.
 */
public final class PreviewTypeClickListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final View mediumGrid;
    public final View bigGrid;
    public final View medium;
    public final View big;
    public final View huge;
    public final View hugeText;
    public final View small;
    public final View smallText;
    public final View mediumText;

    public PreviewTypeClickListener(MA activity, Dialog dialog, View mediumGrid, View bigGrid, View medium, View big,
            View huge, View hugeText, View small, View smallText, View mediumText) {
        this.activity = activity;
        this.dialog = dialog;
        this.mediumGrid = mediumGrid;
        this.bigGrid = bigGrid;
        this.medium = medium;
        this.big = big;
        this.huge = huge;
        this.hugeText = hugeText;
        this.small = small;
        this.smallText = smallText;
        this.mediumText = mediumText;
    }

    @Override
    public void onClick(View v) {
        int type;
        if (v == small || v == smallText) {
            type = 0;
        } else if (v == medium || v == mediumText) {
            type = 3;
        } else if (v == huge || v == hugeText) {
            type = 2;
        } else if (v == mediumGrid) {
            type = 5;
        } else if (v == bigGrid) {
            type = 6;
        } else {
            // Any view not matched above, such as big, falls through to type 1.
            type = 1;
        }
        MA activity = this.activity;
        // The type goes into columnCount before the update calls below, which run on the activity
        // after it is set.
        activity.columnCount = type;
        UApp.instance.putPrefInt(type, "MAP_PREVIEW_TYPE");
        activity.updateListView();
        activity.updateGridSpacing();
        activity.updatePreviewTypeMenu();
        // The adapter is notified last, after the list, spacing and menu updates.
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
