/*
 * Builds and drives the rows of a preferences screen. Each row is described by a Pref, and
 * FontPref adds a font index kept as an int preference through UApp.instance. PrefAdapter turns
 * each Pref into a row with a category header, title and summary, switch, icon, slider and
 * dividers, and hangs the Pref on the row's views as their tag. The shared listeners read that tag
 * to act: itemClickListener opens a font chooser built on FontDialogAdapter, whose click stores
 * the index and calls notifyChanged, and sliderListener turns seek bar positions into stored
 * slider values.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.CorrectListView;

import font.FontUtil;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/*
 * The UApp version's settings engine. Its screen code and the parts the main version lacked were moved to
 * unnamed/BasePrefsActivity, PreferenceCategory, SwitchPreference, RadioListOption, ActivityCallback
 * and PrefsItemListener, which PrefsActivity uses. What stays here (Pref, FontPref, PrefAdapter, the
 * list and font dialog adapters, sliderListener) is this version's copy of the main version's SeekBarItem,
 * PuzzleIndexEntry, ItemAdapter, RadioOptionsAdapter and SliderChangeListener.
 */
public abstract class PrefsScreenActivity extends BaseAdActivity {
    /**
     * One screen row: its text, the preference key, optional actions and slider settings. The
     * value hooks below do nothing here, so a plain Pref only shows text and, when sliderKey is
     * set, a slider.
     */
    protected static class Pref {

        boolean enabled = true;
        String title;
        String summary;
        String key;
        Runnable clickAction;   // code to run (optional) when clicked
        Runnable changeAction;  // code to run (optional) when changed
        PrefCategory parent;
        int iconRes;
        String sliderKey;       // preference key for slider value
        /**
         * sliderMin and sliderMax bound the stored value, and sliderStep divides offsets from
         * sliderMin into seek bar positions, so a slider row needs a non-zero step (see getView).
         */
        int sliderMin;
        int sliderMax;
        int sliderStep;         // step size of the slider value
        /**
         * The current slider value; sliderListener rewrites it and saves it under sliderKey on
         * every change.
         */
        int sliderValue;
        String sliderSuffix;
        SeekBar.OnSeekBarChangeListener sliderListener;  // listener for slider changes

        /**
         * Builds the label shown beside the slider, for example value 12 with suffix "px" gives
         * "12 px", and an empty suffix gives just "12".
         */
        String getValueText() {
            String s = Integer.valueOf(sliderValue).toString();
            if (!Util.isEmptyString(sliderSuffix)) {
                    s = s + " " + sliderSuffix;
            }
            return s;
        }

        String getSummary() {
            return summary;
        }

        /**
         * No-op hooks that subclasses override to read stored values and take settings from XML
         * attributes.
         */
        void loadValue() {
        }

        void setDefaultValue(String value) {
        }

        void setEntries(Context context, String entries) {
        }

        void setEntryValues(Context context, String entryValues) {
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void setClickAction(Runnable action) {
            this.clickAction = action;
        }

        void setChangeAction(Runnable action) {
            this.changeAction = action;
        }
    }

    // (PrefCategory moved to unnamed/PreferenceCategory.)

    // (CheckBoxPref moved to unnamed/SwitchPreference.)

    // (ListPref moved to unnamed/RadioListOption.)

    // (fonts and defaultTextSize moved to unnamed/BasePrefsActivity.)

    public static class FontPref extends Pref {
        /**
         * -1 means no font is selected or no default is given; indexes are positions in fonts.
         */
        private int selectedIndex = -1;
        private int defaultIndex = -1;

        @Override
        String getSummary() {
            if (selectedIndex >= 0 && selectedIndex < fonts.size()) {
                FontUtil.getName(fonts.get(selectedIndex));
                throw null;
            }
            // An index outside fonts, including -1, gives an empty summary, so getView hides the
            // summary line.
            return "";
        }

        @Override
        void loadValue() {
            // Reset first so that a pref without a key reads as having nothing selected.
            selectedIndex = -1;
            if (Util.isEmptyString(key)) {
                return;
            }

            // The stored index is not range-checked here; getSummary and setSelectedIndex check it
            // against fonts.
            selectedIndex = UApp.instance.getIntPref(key, defaultIndex);
        }

        @Override
        void setDefaultValue(String value) {
            // A non-numeric default is ignored, leaving defaultIndex at its earlier value (-1
            // unless set before).
            try {
                defaultIndex = Integer.parseInt(value);
            } catch (NumberFormatException e) { }
        }

        /**
         * Does nothing for a keyless pref, an unchanged index or an out-of-range one, so with
         * three fonts, index 3 is dropped. Otherwise it saves the index and runs changeAction
         * once.
         */
        void setSelectedIndex(int index) {
            if (Util.isEmptyString(key)) {
                return;
            }

            if (selectedIndex != index && index >= 0 && index < fonts.size()) {
                selectedIndex = index;
                UApp.instance.putIntPref(key, index);
                if (changeAction != null) {
                    changeAction.run();
                }
            }
        }
    }

    // (parseResId and resolveString moved to unnamed/BasePrefsActivity.)

    // (loadXml moved to unnamed/BasePrefsActivity.)

    // (setSliderEnabled moved to unnamed/BasePrefsActivity.)

    // (rebuildVisible moved to unnamed/BasePrefsActivity.)

    private void tintIcon(Pref pref, ImageView iconView) {
        // Disabled rows get a multiply colour filter to dim the icon. Enabled rows clear it, so a
        // recycled view does not keep the dim look of an earlier row.
        if (iconView == null) {
            return;
        }
        if (pref.enabled) {
            iconView.setColorFilter(null);
        } else {
            iconView.setColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
        }
    }

    // (The fields, findPreference, removePreference, setListValue, setXml, refreshItem, notifyChanged, applyPreferences and reload moved to unnamed/BasePrefsActivity.)

    private class PrefAdapter extends BaseAdapter {
        /**
         * Pref objects in display order, category rows included; getView and the divider logic
         * index into it directly.
         */
        ArrayList items;

        PrefAdapter(ArrayList items) {
            this.items = items;
        }

        /**
         * Applies the enabled state to a row. The switch listener is attached only when enabled,
         * and only enabled non-category rows carry their Pref as a tag with itemClickListener, so
         * disabled rows and categories do nothing on click here. Haptic feedback is kept for
         * switch rows only.
         */
        private void bindRow(Pref pref, final View rowView, TextView titleView, CompoundButton switchView, ImageView iconView) {
            titleView.setTextColor(getResources().getColor(
                pref.enabled ? ColorIds.text : ColorIds.textDisabled));
            if (switchView != null) {
                switchView.setEnabled(pref.enabled);
                switchView.setOnCheckedChangeListener(pref.enabled ? checkChangeListener : null);
            }
            final boolean clickable = pref.enabled && !(pref instanceof PrefCategory);
            rowView.setEnabled(pref.enabled);
            rowView.setTag(clickable ? pref : null);
            rowView.setOnClickListener(clickable ? itemClickListener : null);
            rowView.setClickable(clickable);
            rowView.setHapticFeedbackEnabled(switchView != null);

            if (iconView != null) {
                tintIcon(pref, iconView);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // (refreshRow moved into unnamed/BasePrefsActivity.refreshItem.)

        public long getItemId(int position) {
            return position;
        }
        public Object getItem(int position) {
            // Returns null; rows are found through items and the Pref tags set on views, not
            // through getItem.
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final boolean newView = convertView == null;

            View rowView = newView ?
                (View) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.prefItem, null) :
                    convertView;
            final Pref pref = (Pref) items.get(position);
            // The whole row carries its Pref, while bindRow below sets the tag and click handling
            // on the title line.
            rowView.setTag(pref);

            final boolean isCategory = pref instanceof PrefCategory;
            View moreView = rowView.findViewById(ViewIds.categoryHeader);
            View titleLine = rowView.findViewById(ViewIds.titleLine);
            TextView titleView = (TextView) rowView.findViewById(isCategory ? ViewIds.categoryTitle : ViewIds.title);
            TextView valueView = (TextView) rowView.findViewById(ViewIds.summary);
            moreView.setVisibility(isCategory ? View.VISIBLE : View.GONE);
            if (isCategory) {
                // The header shows as selected only in two-pane mode and only while its category
                // is expanded.
                moreView.setSelected(twoPane && !((PrefCategory) pref).collapsed);
            }
            titleLine.setVisibility(isCategory ? View.GONE : View.VISIBLE);
            titleView.setText(pref.title);
            String prefSummary = pref.getSummary();
            if (Util.isEmptyString(prefSummary)) {
                valueView.setVisibility(View.GONE);
            } else {
                valueView.setText(prefSummary);
                valueView.setVisibility(View.VISIBLE);
            }

            final boolean isCheckBox = pref instanceof CheckBoxPref;
            boolean checked = false;
            CompoundButton checkBox = null;
            LinearLayout checkContainer = (LinearLayout) rowView.findViewById(ViewIds.switchContainer);
            if (isCheckBox) {
                checked = ((CheckBoxPref) pref).checked;
                // The container is cleared first, so the count check below finds it empty and each
                // bind builds a fresh Switch.
                checkContainer.removeAllViews();
                if (checkContainer.getChildCount() == 0) {
                    checkBox = new Switch(PrefsScreenActivity.this);
                    checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                    checkContainer.addView(checkBox);
                } else {
                    checkBox = (CompoundButton) checkContainer.getChildAt(0);
                }
                checkBox.setTag(pref);
                // The listener is detached before setChecked so that restoring the state from the
                // pref does not count as a user change; bindRow attaches it again.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checked);
            }
            checkContainer.setVisibility(isCheckBox ? View.VISIBLE : View.GONE);

            ImageView iconView = (ImageView) rowView.findViewById(
                isCategory ? ViewIds.categoryIcon : ViewIds.icon);
            // The image is set only when an icon resource exists. A row without one keeps an
            // INVISIBLE icon, so it still takes space unless the short-row case below shrinks it.
            if (pref.iconRes != 0) {
                iconView.setImageResource(pref.iconRes);
                tintIcon(pref, iconView);
            }
            iconView.setVisibility(pref.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);

            if(!isCategory) {
                // plain slider rows without an icon use their own row height and a collapsed icon
                boolean shortRow = pref.getClass() == Pref.class && pref.iconRes == 0 && pref.sliderKey != null;
                titleLine.setMinimumHeight((int) getResources().getDimension(shortRow ? DimenIds.sliderRowHeight : DimenIds.rowHeight));
                // A height of 1 all but collapses the icon for short slider rows; other rows get
                // the normal icon height back, which matters when views are reused.
                iconView.getLayoutParams().height = shortRow ? 1 : (int) getResources().getDimension(DimenIds.iconHeight);
                iconView.requestLayout();
            }

            // Category rows are clicked through their header view, which carries the PrefCategory
            // for itemClickListener.
            moreView.setTag(isCategory ? pref : null);
            moreView.setOnClickListener(isCategory ? itemClickListener : null);

            rowView.findViewById(ViewIds.sliderLayout).setVisibility(pref.sliderKey != null ? View.VISIBLE : View.GONE);
            if (pref.sliderKey != null) {
                SeekBar seekBar = (SeekBar) rowView.findViewById(ViewIds.slider);
                // Detaching first keeps setMax and setProgress from reaching sliderListener and
                // writing the preference again. Example: min 10, max 30, step 5 gives max
                // (30-10)/5 = 4, and value 20 gives progress 2; values between steps are truncated
                // by integer division.
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setMax((pref.sliderMax - pref.sliderMin) / pref.sliderStep);
                seekBar.setProgress((pref.sliderValue - pref.sliderMin) / pref.sliderStep);
                ((TextView) rowView.findViewById(ViewIds.sliderValue)).setText(pref.getValueText());
                seekBar.setTag(pref);
                seekBar.setOnSeekBarChangeListener(sliderListener);
                // On a switch row the slider is usable only while the switch is on.
                seekBar.setEnabled(!isCheckBox || checked);
            }

            // A row followed by a category shows the category divider. Other non-category rows
            // show the item divider, and the last row shows neither, so for rows [A, B, Category]
            // A gets the item divider and B the category divider.
            boolean showTopDivider = position < items.size() - 1 && items.get(position + 1) instanceof PrefCategory;
            boolean showBottomDivider = !showTopDivider && !isCategory && position < items.size() - 1;
            rowView.findViewById(ViewIds.categoryDivider).setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
            rowView.findViewById(ViewIds.itemDivider).setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);

            // The title line, not the whole row, is passed as the view that takes clicks and the
            // enabled state.
            bindRow(pref, titleLine, titleView, checkBox, iconView);
            if (checkBox != null) {
                checkBox.jumpDrawablesToCurrentState(); // to prevent animation when reusing views
            }

            if (newView) {
                // Sound effects are set only on freshly inflated rows; reused rows keep theirs.
                setSoundEffectsRecursive(rowView, UApp.instance.initialized);
            }

            return rowView;
        }
    }

    // (The rest of itemClickListener moved to unnamed/ActivityCallback, kind 6; the main version has no font rows.)
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object pref = view.getTag();
            if(pref instanceof FontPref) {
                FontPref fontPref = (FontPref) pref;
                final DialogUtil dialog = new DialogUtil(PrefsScreenActivity.this);

                dialog.setTitle(fontPref.title);
                dialog.makeTitleBold();
                dialog.setTitlePadding();

                LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogView = factory.inflate(LayoutIds.listDialog, null);
                final ListView listView = (ListView) dialogView.findViewById(ViewIds.list);
                listView.setAdapter(new FontDialogAdapter(dialog, fontPref));

                dialog.addContentView(dialogView, 0, false);
                dialog.fitToActivity(PrefsScreenActivity.this);
                dialog.show(true);

            }
        }
    };

    /**
     * Radio list for a ListPref's entries; the entry at selectedIndex is shown as checked.
     */
    private class ListDialogAdapter extends BaseAdapter {
        DialogUtil dialog;
        ListPref pref;

        ListDialogAdapter(DialogUtil dialog, ListPref pref) {
            this.dialog = dialog;
            this.pref = pref;
        }

        @Override
        public int getCount() {
            return pref.entries.length;
        }

        public long getItemId(int position) {
            return position;
        }
        public Object getItem(int position) {
            return null;
        }

        // (itemClickListener moved to unnamed/ActivityCallback, kind 8.)


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final boolean newView = convertView == null;
            final View rowView = newView ?
                (View) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.radioItem, null) :
                    convertView;
            if (newView) {
                setSoundEffectsRecursive(rowView, UApp.instance.initialized);
            }
            String title = pref.entries[position];
            RadioButton radioButton = (RadioButton) rowView.findViewById(ViewIds.radioButton);
            radioButton.setText(title);
            radioButton.setChecked(position == pref.selectedIndex);
            // Each row is tagged with its position and given the activity's itemClickListener,
            // since this adapter defines none of its own.
            rowView.setTag(position);
            rowView.setOnClickListener(itemClickListener);
            return rowView;
        }
    }

    /**
     * Radio list with one row per entry of fonts, used by the font dialog opened from
     * itemClickListener.
     */
    private class FontDialogAdapter extends BaseAdapter {
        DialogUtil dialog;
        FontPref pref;

        FontDialogAdapter(DialogUtil dialog, FontPref pref) {
            this.dialog = dialog;
            this.pref = pref;
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        public long getItemId(int position) {
            return position;
        }
        public Object getItem(int position) {
            return null;
        }

        /**
         * Closes the dialog, then stores the tapped position through setSelectedIndex.
         * notifyChanged(false) runs even when the index was rejected or unchanged.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                int index = (Integer) view.getTag();
                pref.setSelectedIndex(index);
                notifyChanged(false);
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final boolean newView = convertView == null;
            final View rowView = newView ?
                (View) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.radioItem, null) :
                    convertView;
            if (newView) {
                setSoundEffectsRecursive(rowView, UApp.instance.initialized);
            }
            RadioButton radioButton = (RadioButton) rowView.findViewById(ViewIds.radioButton);
            FontUtil.getName(fonts.get(position));
            throw null;
        }
    }

    // (checkChangeListener moved to unnamed/PrefsItemListener.)

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Object tag = seekBar.getTag();
            // The instanceof test alone already rejects a null tag.
            if (tag == null || !(tag instanceof Pref)) {
                return;
            }
            Pref pref = (Pref) tag;
            if (pref.sliderKey == null) {
                return;
            }
            // Maps a position back to a value, for example progress 3 with step 5 and min 10 gives
            // 25. Clamping to [min, max] keeps the value in range when the range is not a whole
            // number of steps.
            pref.sliderValue = Util.clampInt(progress * pref.sliderStep + pref.sliderMin, pref.sliderMin, pref.sliderMax);
            UApp.instance.putIntPref(pref.sliderKey, pref.sliderValue);
            // The value label is looked up in the seek bar's parent, the slider layout that
            // getView filled.
            ViewParent vp = seekBar.getParent();
            if (vp != null) {
                ((TextView) ((ViewGroup) vp).findViewById(ViewIds.sliderValue)).setText(pref.getValueText());
            }

            // Only user changes reach the pref's own listener, and it receives the computed value
            // rather than the raw progress.
            if (pref.sliderListener != null && fromUser) {
                pref.sliderListener.onProgressChanged(seekBar, pref.sliderValue, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touch start and stop are passed on to the pref's own listener whenever it has one,
            // with no user check.
            Object tag = seekBar.getTag();
            if (tag == null || !(tag instanceof Pref)) {
                return;
            }
            Pref pref = (Pref) tag;
            if (pref.sliderListener != null) {
                pref.sliderListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Object tag = seekBar.getTag();
            if (tag == null || !(tag instanceof Pref)) {
                return;
            }
            Pref pref = (Pref) tag;
            if (pref.sliderListener != null) {
                pref.sliderListener.onStopTrackingTouch(seekBar);
            }
        }
    };

    // (onConfigurationChanged and onCreate moved to unnamed/BasePrefsActivity.)

}
