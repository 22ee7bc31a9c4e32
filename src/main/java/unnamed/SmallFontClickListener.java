/*
 * Flips one of two small-font flags on the activity, saves it as a preference and redraws the
 * list.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;

/** Toggles the small list font: the bundled categories keep their own setting. */
public final class SmallFontClickListener implements View.OnClickListener {
    public final MA activity;
    public final boolean bundled;
    public final View image;

    public SmallFontClickListener(MA activity, boolean bundled, View image) {
        this.activity = activity;
        this.bundled = bundled;
        this.image = image;
    }

    @Override
    public void onClick(View v) {
        MA activity = this.activity;
        boolean small;
        // bundled chooses the flag: colorOn with pref MAPS_SMALL_FONT_STD, otherwise colorOff with
        // MAPS_SMALL_FONT.
        if (bundled) {
            small = activity.colorOn = !activity.colorOn;
            UApp.instance.setPref("MAPS_SMALL_FONT_STD", small);
        } else {
            small = activity.colorOff = !activity.colorOff;
            UApp.instance.setPref("MAPS_SMALL_FONT", small);
        }
        // The image's selected state mirrors the new value, and notifying the adapter rebinds the
        // rows with it.
        image.setSelected(small);
        activity.adapter.notifyDataSetChanged();
    }
}
