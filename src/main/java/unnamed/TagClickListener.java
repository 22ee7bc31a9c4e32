/*
 * Removes one tag from the filter. tagCodes holds one char per tag, and the char at this
 * listener's index is cut out. The tag views are then bound again and the add button is shown.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.MA;

/** Tapping a tag in the filter dialog takes it out of the filter. */
public final class TagClickListener implements View.OnClickListener {
    public final MA activity;
    public final FilterSettingsBinder binder;
    public final int index;
    public final View root;
    public final TextView[] tagViews;
    public final View addButton;

    public TagClickListener(MA activity, FilterSettingsBinder binder, int index, View root, TextView[] tagViews, View addButton) {
        this.activity = activity;
        this.binder = binder;
        this.index = index;
        this.root = root;
        this.tagViews = tagViews;
        this.addButton = addButton;
    }

    @Override
    public void onClick(View v) {
        FilterSettings settings = binder.settings;
        // A null tag string counts as empty, so nothing is removed.
        String tags = settings.tagCodes == null ? "" : settings.tagCodes;
        if (index < tags.length()) {
            // Example: tags "ABC" with index 1 give "A" + "C" = "AC".
            settings.tagCodes = tags.substring(0, index) + tags.substring(index + 1);
        }
        // Rebinding runs even when index was past the end and nothing changed.
        activity.bindTags(settings.tagCodes, root, tagViews);
        addButton.setVisibility(View.VISIBLE);
    }
}
