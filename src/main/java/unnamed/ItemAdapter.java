/*
 * One BaseAdapter serves several owners, and kind picks the branch in every method: 0 is a
 * BitmapSpinner, 1 is a file browser list, 2 is a FontSpinner, 3 is a NumberPickerSpinner, 4 is a
 * SimpleSpinner, and any other value is a preference list. source holds the owner and is cast to
 * the type that kind names. host holds a Context for the spinner kinds, a LayoutInflater for kind
 * 1, or the ArrayList of SeekBarItem rows for the preference list. Spinner rows are built by the
 * owner's createItemView. Preference rows are laid out in getView and then get their enabled state
 * and listeners from bindPreference.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.BitmapSpinner;
import com.mimeno.views.FontSpinner;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.SimpleSpinner;

import java.util.ArrayList;

public final class ItemAdapter extends BaseAdapter {

    /**
     * Selects the branch for each method; the casts of source and host in that branch depend on
     * this value.
     */
    public final int kind;
    public final Object source;
    /**
     * The type depends on kind, so it stays an Object and is cast in each branch.
     */
    public final Object host;

    /**
     * Sets kind 1 and looks up the inflater once from the browser's context, so getView can
     * inflate file rows without fetching it again.
     */
    public ItemAdapter(FileBrowserState fragment) {
        this.kind = 1;
        this.source = fragment;
        this.host = (LayoutInflater) fragment.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The caller must pass a source and data that match kind, because every later cast follows
     * kind; a mismatch throws ClassCastException on first use, not here.
     */
    public ItemAdapter(KeyEvent.Callback source, Object data, int kind) {
        super();
        this.kind = kind;
        this.source = source;
        this.host = data;
    }

    /**
     * The spinner kinds return the position boxed as an Integer; the file list and the preference
     * list return null.
     */
    @Override
    public Object getItem(int position) {
        switch (kind) {
            case 1: return null;
            case 0: case 2: case 3: case 4: return position;
            default: return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position for every kind.
        switch (kind) {
            default: return i;
        }
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows; kind 1 reads entries.length with no null check, so
        // entries must be set before the list asks for a count.
        Object src = this.source;
        switch (kind) {
            case 0:
                Bitmap[] bmm = ((BitmapSpinner) src).bitmaps;
                return bmm == null ? 0 : bmm.length;
            case 1:
                return ((FileBrowserState) src).entries.length;
            case 2:
                FontEntry[] fonts = ((FontSpinner) src).fonts;
                return fonts == null ? 0 : fonts.length;
            case 3:
                NumberPickerSpinner picker = (NumberPickerSpinner) src;
                // Both bounds are inclusive, so min 5 and max 10 give 6 rows.
                return picker.maxValue - picker.minValue + 1;
            case 4:
                String[] items = ((SimpleSpinner) src).Items;
                return items == null ? 0 : items.length;
            default: return ((ArrayList) host).size();
        }
    }

    /**
     * Dropdown rows pass true for the dropdown flag and mark the row at the spinner's selected
     * position; kind 1 and the preference list use BaseAdapter's version, which returns getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Object src = this.source;
        switch (kind) {
            case 0: {
                BitmapSpinner spinner = (BitmapSpinner) src;
                Bitmap[] bmm = spinner.bitmaps;
                // A position past the array gives a null bitmap instead of throwing.
                Bitmap item = (bmm == null || position >= bmm.length) ? null : bmm[position];
                return spinner.createItemView((Context) host, convertView, item,
                        true, position == spinner.getSelectedItemPosition(),
                        spinner.colorFilter, parent);
            }
            case 2: {
                FontSpinner spinner = (FontSpinner) src;
                return spinner.createItemView((Context) host, convertView, position,
                        true,
                        position == spinner.getSelectedItemPosition(),
                        parent);
            }
            case 3: {
                NumberPickerSpinner spinner = (NumberPickerSpinner) src;
                // The label is the minimum plus the position, so with min 5, position 2 shows "7".
                return SimpleSpinner.createItemView((Context) host, convertView,
                        String.valueOf(spinner.minValue + position),
                        true, position == spinner.getSelectedItemPosition());
            }
            case 4: {
                SimpleSpinner spinner = (SimpleSpinner) src;
                String[] items = spinner.Items;
                String item = (items == null || position >= items.length) ? "" : items[position];
                return SimpleSpinner.createItemView((Context) host, convertView, item,
                        true, position == spinner.getSelectedItemPosition());
            }
            default:
                return super.getDropDownView(position, convertView, parent);
        }
    }

    /**
     * The closed spinner view passes false for both the dropdown and the selected flag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object src = this.source;
        switch (kind) {
            case 0: {
                BitmapSpinner spinner = (BitmapSpinner) src;
                Bitmap[] bmm = spinner.bitmaps;
                Bitmap item = (bmm == null || position >= bmm.length) ? null : bmm[position];
                return spinner.createItemView((Context) host, convertView, item,
                        false, false, spinner.colorFilter, parent);
            }
            case 1: {
                FileBrowserState fragment = (FileBrowserState) src;
                Context context = fragment.context;
                View view = convertView;
                // Only a newly inflated row is themed; a recycled row already carries the theme.
                if (view == null) {
                    view = ((LayoutInflater) host).inflate(R.layout.item_file, null);
                    BaseActivity.applyTheme(view, UApp.instance.theme);
                }

                TextView title = (TextView) view.findViewById(R.id.title);
                View clickItem = view.findViewById(R.id.clickItem);
                String txt = fragment.entries[position];
                // Under the /storage root, an entry shows only its last path segment with "storage
                // " in front, plus an sd card icon span; for example "/storage/ABCD" becomes
                // "storage ABCD". Text with no slash is used whole.
                if (CommonUtils.equalsOrBothEmpty(fragment.rootPath, "/storage")) {
                    int slashIdx = txt.lastIndexOf('/');
                    if (slashIdx != -1)
                        txt = txt.substring(slashIdx + 1);
                    txt = "storage " + txt;
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sdcard_36);
                    // The dp values are scaled by screen density, so at density 2.0 they become
                    // 16, 48 and 48 pixels.
                    float sc = context.getResources().getDisplayMetrics().density;
                    BitmapLeadingSpan sp = new BitmapLeadingSpan(b, (int) (8f * sc), (int) (24f * sc), (int) (24f * sc), 0, 0);
                    SpannableString str = new SpannableString(txt);
                    str.setSpan(sp, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(str);
                } else {
                    title.setText(txt);
                }
                // Each row stores its position as its tag, and every row gets the browser's one
                // itemClickListener.
                clickItem.setTag(position);
                clickItem.setOnClickListener(fragment.itemClickListener);
                return view;
            }
            case 2: {
                FontSpinner spinner = (FontSpinner) src;
                return spinner.createItemView((Context) host, convertView, position,
                        false, false, parent);
            }
            case 3: {
                return SimpleSpinner.createItemView((Context) host, convertView,
                        String.valueOf(((NumberPickerSpinner) src).minValue + position),
                        false, false);
            }
            case 4: {
                SimpleSpinner spinner = (SimpleSpinner) src;
                String[] items = spinner.Items;
                String item = (items == null || position >= items.length) ? "" : items[position];
                return SimpleSpinner.createItemView((Context) host, convertView, item,
                        false, false);
            }
            default: {
                ArrayList<SeekBarItem> mItemArray = (ArrayList<SeekBarItem>) host;
                final BasePrefsActivity fragment = (BasePrefsActivity) src;
                // root marks a newly inflated row; only such rows are themed at the end.
                final boolean root = convertView == null;

                View convertView1 = root ? ((LayoutInflater) fragment.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_pref, null) : convertView;

                SeekBarItem mItem = mItemArray.get(position);
                convertView1.setTag(mItem);

                // Categories use the category title, view and icon; other items use the basic
                // row's views, and the unused part is hidden.
                final boolean categoryInflate = mItem instanceof PreferenceCategory;
                View categoryView = convertView1.findViewById(R.id.category);
                View basicView = convertView1.findViewById(R.id.clickItem);
                TextView mTitle1 = (TextView) convertView1.findViewById(
                        categoryInflate ? R.id.categoryTitle : R.id.title);
                TextView mSummary = (TextView) convertView1.findViewById(R.id.summary);

                categoryView.setVisibility(categoryInflate ? View.VISIBLE : View.GONE);
                // A category shows as selected only while the activity highlights categories and
                // the category is not collapsed.
                if (categoryInflate)
                    categoryView.setSelected(fragment.highlightCategories && !((PreferenceCategory) mItem).collapsed);

                basicView.setVisibility(categoryInflate ? View.GONE : View.VISIBLE);
                mTitle1.setText(mItem.key);
                String summary = mItem.getTitle();

                // A null or empty summary hides the summary line, so the title takes its place.
                if (CommonUtils.isNullOrEmpty(summary))
                    mSummary.setVisibility(View.GONE);
                else {
                    mSummary.setText(summary);
                    mSummary.setVisibility(View.VISIBLE);
                }

                boolean switchInflate = mItem instanceof SwitchPreference;
                LinearLayout switchView = ((LinearLayout) convertView1.findViewById(R.id.switchHolder));
                boolean checked = false;
                CompoundButton switch1 = null;

                if (switchInflate) {
                    checked = ((SwitchPreference) mItem).checked;

                    // The holder is emptied first, so the child count is zero and a new Switch is
                    // built on each bind.
                    switchView.removeAllViews();
                    if (switchView.getChildCount() == 0) {
                        switch1 = new Switch(fragment);
                        switch1.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        switchView.addView(switch1);
                    } else {
                        switch1 = (CompoundButton) switchView.getChildAt(0);
                    }
                    switch1.setTag(mItem);
                    // The listener is removed before setChecked, so setting the stored state does
                    // not report back as a user change; bindPreference attaches the listener again
                    // for enabled items.
                    switch1.setOnCheckedChangeListener(null);
                    switch1.setChecked(checked);
                }

                switchView.setVisibility(switchInflate ? View.VISIBLE : View.GONE);
                ImageView mIcon = (ImageView) convertView1.findViewById(
                        categoryInflate ? R.id.iconCategory : R.id.icon);

                // An id of 0 means no icon. The icon is then INVISIBLE, not GONE, so it still
                // takes up its space.
                if (mItem.id != 0) {
                    mIcon.setImageResource(mItem.id);
                    if (mItem.enabled) {
                        mIcon.setColorFilter(null);
                    } else {
                        mIcon.setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
                    }
                }
                mIcon.setVisibility(mItem.id == 0 ? View.INVISIBLE : View.VISIBLE);

                if (!categoryInflate) {
                    // Only a plain SeekBarItem with a slider and no icon gets the tiny minimum
                    // height and a 1-pixel icon height.
                    boolean smallIcon = mItem.getClass() == SeekBarItem.class
                            && mItem.id == 0 && mItem.hint != null;
                    basicView.setMinimumHeight((int) fragment.getResources().getDimension
                            (smallIcon ? R.dimen.pref_min_h_tiny : R.dimen.pref_min_h));
                    mIcon.getLayoutParams().height = smallIcon
                            ? 1 : (int) fragment.getResources().getDimension(R.dimen.pref_icon_sz);
                    mIcon.requestLayout();
                }

                categoryView.setTag(categoryInflate ? mItem : null);
                categoryView.setOnClickListener(categoryInflate ? fragment.activityCallback : null);
                convertView1.findViewById(R.id.sliderHolder).setVisibility(mItem.hint != null ? View.VISIBLE : View.GONE);

                if (mItem.hint != null) {
                    SeekBar slider = (SeekBar) convertView1.findViewById(R.id.slider);
                    // The listener is cleared before setMax and setProgress, so binding does not
                    // reach sliderListener; it is attached again after the values are set.
                    slider.setOnSeekBarChangeListener(null);
                    // Values map to slider steps, and stepValue must be non-zero. With min 0, max
                    // 100 and step 5, the max is 20; a current value of 35 gives progress 7.
                    slider.setMax((mItem.maxValue - mItem.minValue) / mItem.stepValue);
                    slider.setProgress((mItem.currentValue - mItem.minValue) / mItem.stepValue);
                    ((TextView) convertView1.findViewById(R.id.sliderText)).setText(mItem.formatCount());
                    slider.setTag(mItem);
                    slider.setOnSeekBarChangeListener(fragment.sliderListener);
                    // On a switch item the slider is enabled only while the switch is on.
                    slider.setEnabled(!switchInflate || checked);
                }

                // For items [A, Cat, B], A shows separator_cat because the next item is a
                // category. Cat shows neither separator, and B shows none because it is last.
                boolean category = position < mItemArray.size() - 1
                        && mItemArray.get(position + 1) instanceof PreferenceCategory;
                boolean divider = !category && !categoryInflate && position < mItemArray.size() - 1;
                convertView1.findViewById(R.id.separator_cat).setVisibility(category ? View.VISIBLE : View.GONE);
                convertView1.findViewById(R.id.separator).setVisibility(divider ? View.VISIBLE : View.GONE);

                // Runs after the layout steps, so the enabled state and listeners are set last on
                // the reused views.
                bindPreference(mItem, basicView, mTitle1, switch1, mIcon);
                // Skips the toggle animation so a recycled row shows its checked state at once.
                if (switch1 != null)
                    switch1.jumpDrawablesToCurrentState();

                if (root) {
                    BaseActivity.applyTheme(convertView1, UApp.instance.theme);
                }

                return convertView1;
            }
        }
    }

    /**
     * Only valid for the preference list, because source is cast to BasePrefsActivity. It sets the
     * title color, the switch's enabled state and listener, the row's click handling and the icon
     * tint.
     */
    public void bindPreference(SeekBarItem mItem, View basicView, TextView mTitle1, CompoundButton switch1, ImageView mIcon) {
        BasePrefsActivity fragment = (BasePrefsActivity) source;

        final int color = mItem.enabled ? R.color.black_text : R.color.gray_text;
        mTitle1.setTextColor(fragment.getResources().getColor(color));
        if (switch1 != null) {
            switch1.setEnabled(mItem.enabled);
            // A disabled item gets no check listener, so a switch change on it reports nothing.
            switch1.setOnCheckedChangeListener(mItem.enabled ? fragment.itemListener : null);
        }


        final boolean categoryInflate = mItem instanceof PreferenceCategory;

        // Categories never take the basic row's click; getView sends their clicks through
        // categoryView instead.
        boolean clickEnabled = mItem.enabled && !categoryInflate;
        basicView.setEnabled(mItem.enabled);
        basicView.setTag(clickEnabled ? mItem : null);
        basicView.setOnClickListener(clickEnabled ? fragment.activityCallback : null);
        basicView.setClickable(clickEnabled);
        // Only rows with a switch get haptic feedback.
        basicView.setHapticFeedbackEnabled(switch1 != null);

        if (mIcon != null) {
            if (mItem.enabled) {
                mIcon.setColorFilter(null);
            } else {
                mIcon.setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
