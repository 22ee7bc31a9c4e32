package unnamed;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.MA;

/**
 * The tag picker of the filter dialog (MA.showTagsDialog), opened by the filter's add-tag button
 * (MultiClickListener 5): a seventh tag is refused, and Ok makes the checked categories the filter's
 * tags, one char each (code + 32) in category order.
 */
public final class TagsDialogCallback implements AdapterView.OnItemClickListener, View.OnClickListener {
    public final MultiClickListener listener;
    public ListView list;

    public TagsDialogCallback(MultiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list.getCheckedItemCount() > 6) {
            list.setItemChecked(position, false);
        }
    }

    @Override
    public void onClick(View v) {
        StringBuilder tags = new StringBuilder();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < 49 && tags.length() < 6; i++) {
            if (checked.get(i)) {
                tags.append((char) (PuzzleLibrary.categories[i + 33].code + 32));
            }
        }
        FilterSettingsBinder binder = (FilterSettingsBinder) listener.owner;
        binder.settings.tagCodes = tags.toString();
        ((MA) listener.callback).bindTags(binder.settings.tagCodes, (View) listener.subject, (TextView[]) listener.extra);
        ((View) listener.state).setVisibility(tags.length() < 6 ? View.VISIBLE : View.GONE);
    }
}
