package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * List adapter for a preference dialog that shows one radio row per entry of a RadioListOption. It
 * checks the row whose position equals selectedIndex. Each row is tagged with its position and
 * given one shared click listener built around this adapter.
 */
public final class RadioOptionsAdapter extends BaseAdapter {
    public final RadioListOption options;
    public final CustomDialog dialog;
    public final PrefsActivity activity;
    public final ActivityCallback clickListener = new ActivityCallback(8, this);

    public RadioOptionsAdapter(final PrefsActivity activity, final CustomDialog dialog, final RadioListOption options) {
        this.activity = activity;
        this.dialog = dialog;
        this.options = options;
    }

    @Override
    public final int getCount() {
        return this.options.entries.length;
    }

    @Override
    public final Object getItem(final int n) {
        // Returns no item; rows are identified only by position, which getItemId returns as well.
        return null;
    }

    @Override
    public final long getItemId(final int n) {
        return n;
    }

    @Override
    public final View getView(final int n, View inflate, final ViewGroup viewGroup) {
        if (inflate == null) {
            // Inflated without a parent and styled only on first creation; a recycled view keeps
            // its style and just gets new text, check state and tag.
            inflate = ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(R.layout.item_radio, (ViewGroup) null);
            BaseActivity.applyStyle(inflate, UApp.instance.uiStyle);
        }
        final CharSequence text = this.options.entries[n];
        final RadioButton radioButton = (RadioButton) inflate.findViewById(R.id.radio);
        radioButton.setText(text);
        radioButton.setChecked(n == this.options.selectedIndex);
        inflate.setTag(n);
        inflate.setOnClickListener(this.clickListener);
        return inflate;
    }
}
