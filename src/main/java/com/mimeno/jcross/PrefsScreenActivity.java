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

public abstract class PrefsScreenActivity extends BaseAdActivity {
    /**
     * One row of the settings screen, built from an XML element. Plain Pref rows have no stored
     * value of their own. They react only through clickAction, changeAction or an optional slider.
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
        int sliderMin;
        int sliderMax;
        int sliderStep;         // step size of the slider value
        int sliderValue;
        String sliderSuffix;
        SeekBar.OnSeekBarChangeListener sliderListener;  // listener for slider changes

        /**
         * Example: sliderValue 25 with suffix "px" gives "25 px". With no suffix, only the number
         * is shown.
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

    /**
     * Header row. collapsed decides whether its direct children are listed (single pane) or shown
     * in the second pane (two-pane).
     */
    protected static class PrefCategory extends Pref {
        boolean collapsed;

        PrefCategory(boolean collapsed) {
            this.collapsed = collapsed;
        }
    }

    /**
     * Boolean preference stored under key. A pref without a key never loads or changes its state.
     */
    protected static class CheckBoxPref extends Pref {
        boolean checked;
        boolean defaultChecked;

        @Override
        void loadValue() {
            if (Util.isEmptyString(key)) {
                return;
            }
            checked = UApp.instance.getBooleanPref(key, defaultChecked);
        }

        @Override
        void setDefaultValue(String value) {
            // Only the literal "true" makes the default checked.
            defaultChecked = Util.equalsOrBothEmpty(value, "true");
        }

        void setChecked(boolean checked) {
            if (Util.isEmptyString(key)) {
                return;
            }
            // The value is written and changeAction runs only on a real change, so rebinding with
            // the same value has no side effects.
            if (this.checked != checked) {
                this.checked = checked;
                UApp.instance.putBooleanPref(key, checked);

                if (changeAction != null) {
                    changeAction.run();
                }
            }
        }
    }

    /**
     * Single-choice preference. The stored value is an entryValues element, not its index. entries
     * and entryValues are expected to be parallel arrays.
     */
    protected static class ListPref extends Pref {
        String defaultValue;
        String entryValues[];
        String entries[];
        int selectedIndex = -1;

        @Override
        String getSummary() {
            // The summary is the label of the selected entry, or null (hidden row summary) when
            // nothing matches.
            return (selectedIndex >= 0 && selectedIndex < entries.length) ?
                entries[selectedIndex] : null;
        }

        @Override
        void loadValue() {
            // The index stays -1 when there is no key or when the stored value matches no entry
            // value.
            selectedIndex = -1;
            if (Util.isEmptyString(key)) {
                return;
            }

            String preference = UApp.instance.getStringPref(key, defaultValue);
            for (int i = 0; i < entryValues.length; i++) {
                if (Util.equalsOrBothEmpty(preference, entryValues[i])) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        void setDefaultValue(String value) {
            defaultValue = value;
        }

        @Override
        void setEntries(Context context, String entries) {
            loadEntries(context, parseResId(entries));
        }

        @Override
        void setEntryValues(Context context, String entryValues) {
            loadEntryValues(context, parseResId(entryValues));
        }

        void loadEntries(Context context, int resId) {
            if (resId != 0) {
                entries = context.getResources().getStringArray(resId);
            }
        }
        void loadEntryValues(Context context, int resId) {
            if (resId != 0) {
                entryValues = context.getResources().getStringArray(resId);
            }
        }

        void setSelectedIndex(int index) {
            if (Util.isEmptyString(key)) {
                return;
            }

            // Out-of-range and unchanged indexes are ignored. Otherwise the matching entry value
            // is persisted and changeAction runs.
            if (selectedIndex != index && index >= 0 && index < entryValues.length) {
                selectedIndex = index;
                UApp.instance.putStringPref(key, entryValues[index]);
                if (changeAction != null) {
                    changeAction.run();
                }
            }
        }
    }

    /**
     * Font list shared by all screens. FontPref indexes into it, and the font dialog lists one row
     * per element.
     */
    public static ArrayList fonts = new ArrayList();
    public static float defaultTextSize = 16;

    /**
     * Font choice stored as an int index into fonts, not as a name.
     */
    public static class FontPref extends Pref {
        private int selectedIndex = -1;
        private int defaultIndex = -1;

        @Override
        String getSummary() {
            if (selectedIndex >= 0 && selectedIndex < fonts.size()) {
                FontUtil.getName(fonts.get(selectedIndex));
                throw null;
            }
            return "";
        }

        @Override
        void loadValue() {
            selectedIndex = -1;
            if (Util.isEmptyString(key)) {
                return;
            }

            // The stored index is not range-checked here. setSelectedIndex checks it against
            // fonts.size().
            selectedIndex = UApp.instance.getIntPref(key, defaultIndex);
        }

        @Override
        void setDefaultValue(String value) {
            // An unparsable default leaves defaultIndex at -1, meaning no font is selected.
            try {
                defaultIndex = Integer.parseInt(value);
            } catch (NumberFormatException e) { }
        }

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

    private static int parseResId(String strId) {
        if (Util.isEmptyString(strId)) {
            return 0;
        }
        char idSymbol = strId.charAt(0);
        if (idSymbol == '@') {
            try {
                return Integer.parseInt(strId.substring(1));
            } catch(java.lang.NumberFormatException ex) {
            }
        }
        return 0;
    }
    /**
     * Resolves a "@<id>" reference to its string. Any other value, including null, is returned
     * unchanged, so literal titles in the XML still work.
     */
    private static String resolveString(Context context, String sid) {
        int id = parseResId(sid);
        return id != 0 ? context.getString(id) : sid;
    }

    /**
     * Rebuilds allPrefs from the XML resource. Only the first PreferenceScreen element is read. A
     * parse error or an unknown tag stops parsing, but the prefs already added stay in the list.
     * The visible lists are refreshed only when updateScreen is set.
     */
    private void loadXml(int xmlId, boolean updateScreen) {
        allPrefs.clear();

        Resources xml = getResources();
        XmlResourceParser parser = xml.getXml(xmlId);
        if (parser == null) {
            return;
        }

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("PreferenceScreen")) {
                        // Depth counts only open PreferenceCategory elements. A category end tag
                        // pops parentCategory back to that category's own parent, so nested
                        // categories restore the outer one.
                        int depth = 0;
                        PrefCategory parentCategory = null;

                        // iterate over PreferenceScreen children elements and create preferences from them
                        for (eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            if (eventType == XmlPullParser.END_TAG) {
                                // At depth 0 the end tag belongs to PreferenceScreen itself. It is
                                // ignored, and the loop runs on to END_DOCUMENT.
                                if (depth > 0) {
                                    depth--;
                                    if (parentCategory != null) {
                                        parentCategory = parentCategory.parent;
                                    }
                                }
                                continue;
                            }
                            if (eventType != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            Pref pref;
                            if (name.equals("Preference")) {
                                pref = new Pref();
                            } else if (name.equals("PreferenceCategory")) {
                                depth++;
                                // Every category starts in the mode given to setXml, so setXml
                                // must run before the first reload.
                                pref = new PrefCategory(categoriesCollapsed);
                            } else if (name.equals("CheckBoxPreference")) {
                                pref = new CheckBoxPref();
                            } else if (name.equals("ListPreference")) {
                                pref = new ListPref();
                            } else if (name.equals("FontPreference")) {
                                pref = new FontPref();
                            } else {
                                throw new Exception("unknown preference: " + name);
                            }
                            // A category records its enclosing category as its parent, then
                            // becomes the parent for the elements that follow it.
                            pref.parent = parentCategory;
                            if (pref instanceof PrefCategory) {
                                parentCategory = (PrefCategory) pref;
                            }

                            // load attributes
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrName = parser.getAttributeName(i);
                                if (attrName.equals("key")) {
                                    pref.key = parser.getAttributeValue(i);
                                } else if (attrName.equals("title")) {
                                    pref.title = resolveString(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("summary")) {
                                    pref.summary = resolveString(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("defaultValue")) {
                                    pref.setDefaultValue(parser.getAttributeValue(i));
                                } else if (attrName.equals("entries")) {
                                    pref.setEntries(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("entryValues")) {
                                    pref.setEntryValues(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("icon")) {
                                    pref.iconRes = parseResId(parser.getAttributeValue(i));
                                } else if (attrName.equals("sliderKey")) {
                                    pref.sliderKey = parser.getAttributeValue(i);
                                } else if (attrName.equals("sliderMin")) {
                                    try {
                                        pref.sliderMin = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderMax")) {
                                    try {
                                        pref.sliderMax = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderStep")) {
                                    try {
                                        pref.sliderStep = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderDefault")) {
                                    try {
                                        pref.sliderValue = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderSuffix")) {
                                    try {
                                        pref.sliderSuffix = resolveString(this, parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                }
                            }
                            // Values are loaded only after all attributes are read, because
                            // loadValue depends on key, defaultValue and entryValues set above.
                            pref.loadValue();
                            // A stored slider value overrides sliderDefault, which is the fallback
                            // when nothing is stored.
                            if (pref.sliderKey != null) {
                                pref.sliderValue = UApp.instance.getIntPref(pref.sliderKey, pref.sliderValue);
                            }
                            allPrefs.add(pref);

                            // non-category prefs: skip the following event (their end tag)
                            if (!(pref instanceof PrefCategory)) {
                                // Assumes the event right after a non-category start tag is its
                                // end tag. Consuming it keeps that end tag away from the depth
                                // counter above, so only category end tags pop the parent.
                                parser.next();
                            }
                        }
                        // Only the first PreferenceScreen is processed.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (updateScreen) {
            rebuildVisible();
            notifyChanged(true);
        }
    }

    /**
     * Finds the enclosing prefRow by walking up from any view inside the row, then toggles that
     * row's slider. Rows without a slider are skipped.
     */
    private void setSliderEnabled(Pref pref, View view, boolean enabled) {
        if (pref.sliderKey == null) {
            return;
        }
        ViewGroup prefView = null;
        for (ViewParent vp = view.getParent(); vp != null && vp instanceof ViewGroup; vp = vp.getParent()) {
            if (((ViewGroup) vp).getId() == ViewIds.prefRow) {
                prefView = (ViewGroup) vp;
                break;
            }
        }
        if (prefView != null) {
            View sliderView = prefView.findViewById(ViewIds.slider);
            if (sliderView != null) {
                sliderView.setEnabled(enabled);
            }
        }
    }

    /**
     * Single pane: top-level items plus children of expanded categories, in XML order. Two-pane:
     * every top-level item goes to the first pane, and children of expanded categories go to
     * hiddenPrefs for the second pane. Only the direct parent's collapsed flag is checked.
     */
    private void rebuildVisible() {
        visiblePrefs.clear();
        if (twoPane) {
            hiddenPrefs.clear();
        }
        for (Pref pref : (ArrayList<Pref>) allPrefs) {
            if (twoPane) {
                if (pref.parent == null) {
                    visiblePrefs.add(pref);
                } else if (!pref.parent.collapsed) {
                    hiddenPrefs.add(pref);
                }
            } else {
                if (pref.parent == null || !pref.parent.collapsed) {
                    visiblePrefs.add(pref);
                }
            }
        }
    }

    private void tintIcon(Pref pref, ImageView iconView) {
        if (iconView == null) {
            return;
        }
        if (pref.enabled) {
            iconView.setColorFilter(null);
        } else {
            // MULTIPLY with white keeps the icon colours and scales alpha by 0x80/0xFF, about
            // half, which gives the dimmed look.
            iconView.setColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
        }
    }

    private ArrayList allPrefs = new ArrayList();
    private ArrayList visiblePrefs = new ArrayList();

    private ArrayList hiddenPrefs = new ArrayList();          // items shown in the second pane (two-pane mode)
    private boolean twoPane;         // the screen is split into two panes
    View contentView;

    private CorrectListView prefList;
    private PrefAdapter prefAdapter;
    private int xmlResId;
    /**
     * twoPane can only be true when this is set; see onCreate.
     */
    private boolean categoriesCollapsed; // categories start collapsed and can be toggled

    private CorrectListView secondList;     // second pane list
    private PrefAdapter secondAdapter;

    /**
     * Returns the first pref whose key matches, or null.
     */
    protected Pref findPreference(String key) {
        for (Pref pref : (ArrayList<Pref>) allPrefs) {
            if (Util.equalsOrBothEmpty(pref.key, key)) {
                return pref;
            }
        }
        return null;
    }

    /**
     * Rebuilds the visible lists but does not notify the adapters. Callers must call notifyChanged
     * afterwards.
     */
    protected void removePreference(Pref pref) {
        if (pref != null && allPrefs.remove(pref)) {
            rebuildVisible();
        }
    }

    /**
     * The visible set is unchanged, so in two-pane mode only the second list is refreshed.
     */
    protected void setListValue(ListPref pref, int index) {
        pref.setSelectedIndex(index);
        notifyChanged(false);
    }

    /**
     * Must be called before onCreate runs, because onCreate reads categoriesCollapsed to decide
     * twoPane and reload parses xmlResId.
     */
    protected void setXml(int xmlResId, boolean categoriesCollapsed) {
        this.xmlResId = xmlResId;
        this.categoriesCollapsed = categoriesCollapsed;
    }

    // refresh a single list item
    protected void refreshItem(Pref pref) {
        // In two-pane mode only the second list is searched, so rows in the first pane are not
        // refreshed here.
        CorrectListView listView = twoPane ? secondList : prefList;
        PrefAdapter prefAdapter = twoPane ? secondAdapter : this.prefAdapter;
        prefAdapter.refreshRow(listView, pref);
    }

    // view data has changed
    protected void notifyChanged(boolean changedVisiblePrefs) {
        // In two-pane mode the first list is rebound only when its contents changed. The second
        // list is always rebound.
        if (twoPane) {
            if(changedVisiblePrefs) {
                prefAdapter.notifyDataSetChanged();
            }
            secondAdapter.notifyDataSetChanged();
        } else {
            prefAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by reload after the XML is parsed and before the visible lists are rebuilt.
     * Subclasses can attach actions, disable prefs or remove them here.
     */
    protected abstract void applyPreferences();

    // reload data from preferences
    protected void reload() {
        resetActivitySetup();

        loadXml(xmlResId, false);
        // All categories start collapsed in two-pane mode, so the first one is opened to give the
        // second pane content.
        if (twoPane) {
            for (Pref pref : (ArrayList<Pref>) allPrefs) {
                if (pref instanceof PrefCategory) {
                    ((PrefCategory) pref).collapsed = false;
                    break;
                }
            }
        }
        applyPreferences();
        rebuildVisible();
        notifyChanged(true);
    }

    private class PrefAdapter extends BaseAdapter {
        ArrayList items;

        PrefAdapter(ArrayList items) {
            this.items = items;
        }

        /**
         * rowView here is the clickable title line, not the list row. Categories get no row click,
         * because they are toggled through their header view in getView.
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
            // A null tag makes itemClickListener ignore the row.
            rowView.setTag(clickable ? pref : null);
            rowView.setOnClickListener(clickable ? itemClickListener : null);
            rowView.setClickable(clickable);
            // Haptic feedback is enabled only on rows with a switch.
            rowView.setHapticFeedbackEnabled(switchView != null);

            if (iconView != null) {
                tintIcon(pref, iconView);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Only rows currently attached to the list are checked. Off-screen rows pick up the new
         * state in getView.
         */
        public void refreshRow(ListView listView, Pref pref) {
            boolean isCategory = pref instanceof PrefCategory;
            for (int i = 0, N = listView.getChildCount(); i < N; i++) {
                final View rowView = listView.getChildAt(i);
                if (rowView.getTag() == pref) {
                    View titleLine = rowView.findViewById(ViewIds.titleLine);
                    TextView titleView = (TextView) rowView.findViewById(isCategory ? ViewIds.categoryTitle : ViewIds.title);
                    View checkContainer = null;
                    ImageView iconView = (ImageView) rowView.findViewById(isCategory ? ViewIds.categoryIcon : ViewIds.icon);
                    boolean checkBoxEnabled = true;
                    CompoundButton checked = null;
                    if (pref instanceof CheckBoxPref) {
                        checkContainer = rowView.findViewById(ViewIds.switchContainer);
                        checked = (CompoundButton) ((LinearLayout) checkContainer).getChildAt(0);
                        // For a checkbox row, the slider is enabled only while the box is checked.
                        checkBoxEnabled = ((CheckBoxPref) pref).checked;
                    }

                    bindRow(pref, titleLine, titleView, checked, iconView);
                    setSliderEnabled(pref, titleLine, checkBoxEnabled && pref.enabled);
                    break;
                }
            }
        }

        public long getItemId(int position) {
            return position;
        }
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused across item types, so every view below is set on both branches:
            // visibility, tags and listeners.
            final boolean newView = convertView == null;

            View rowView = newView ?
                (View) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.prefItem, null) :
                    convertView;
            final Pref pref = (Pref) items.get(position);
            rowView.setTag(pref);

            final boolean isCategory = pref instanceof PrefCategory;
            View moreView = rowView.findViewById(ViewIds.categoryHeader);
            View titleLine = rowView.findViewById(ViewIds.titleLine);
            TextView titleView = (TextView) rowView.findViewById(isCategory ? ViewIds.categoryTitle : ViewIds.title);
            TextView valueView = (TextView) rowView.findViewById(ViewIds.summary);
            moreView.setVisibility(isCategory ? View.VISIBLE : View.GONE);
            if (isCategory) {
                // In two-pane mode the header shows as selected while its children fill the second
                // pane.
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
                // The listener is removed before setChecked so binding the row does not write the
                // preference. bindRow reattaches it.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checked);
            }
            // Reused rows from checkbox items must hide the container again.
            checkContainer.setVisibility(isCheckBox ? View.VISIBLE : View.GONE);

            ImageView iconView = (ImageView) rowView.findViewById(
                isCategory ? ViewIds.categoryIcon : ViewIds.icon);
            if (pref.iconRes != 0) {
                iconView.setImageResource(pref.iconRes);
                tintIcon(pref, iconView);
            }
            // INVISIBLE rather than GONE keeps the title aligned with rows that have an icon.
            iconView.setVisibility(pref.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);

            if(!isCategory) {
                // plain slider rows without an icon use their own row height and a collapsed icon
                boolean shortRow = pref.getClass() == Pref.class && pref.iconRes == 0 && pref.sliderKey != null;
                titleLine.setMinimumHeight((int) getResources().getDimension(shortRow ? DimenIds.sliderRowHeight : DimenIds.rowHeight));
                // Only a plain Pref, not a subclass, with a slider and no icon gets the short row.
                iconView.getLayoutParams().height = shortRow ? 1 : (int) getResources().getDimension(DimenIds.iconHeight);
                iconView.requestLayout();
            }

            // Categories are opened through this header view, because bindRow makes the title line
            // unclickable for them.
            moreView.setTag(isCategory ? pref : null);
            moreView.setOnClickListener(isCategory ? itemClickListener : null);

            rowView.findViewById(ViewIds.sliderLayout).setVisibility(pref.sliderKey != null ? View.VISIBLE : View.GONE);
            if (pref.sliderKey != null) {
                SeekBar seekBar = (SeekBar) rowView.findViewById(ViewIds.slider);
                // The listener is detached while the range and position are set, so this does not
                // persist a value or notify the pref. sliderStep must be nonzero for a slider row.
                // Example: min 10, max 50, step 5 gives max progress 8; a value of 25 gives
                // progress 3.
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setMax((pref.sliderMax - pref.sliderMin) / pref.sliderStep);
                seekBar.setProgress((pref.sliderValue - pref.sliderMin) / pref.sliderStep);
                ((TextView) rowView.findViewById(ViewIds.sliderValue)).setText(pref.getValueText());
                seekBar.setTag(pref);
                seekBar.setOnSeekBarChangeListener(sliderListener);
                // A slider on a checkbox row is active only while the box is checked.
                seekBar.setEnabled(!isCheckBox || checked);
            }

            // A row followed by a category shows the category divider. Other non-category rows
            // show an item divider, except the last row, which shows neither.
            boolean showTopDivider = position < items.size() - 1 && items.get(position + 1) instanceof PrefCategory;
            boolean showBottomDivider = !showTopDivider && !isCategory && position < items.size() - 1;
            rowView.findViewById(ViewIds.categoryDivider).setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
            rowView.findViewById(ViewIds.itemDivider).setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);

            bindRow(pref, titleLine, titleView, checkBox, iconView);
            if (checkBox != null) {
                checkBox.jumpDrawablesToCurrentState(); // to prevent animation when reusing views
            }

            // Sound effects are set once per inflated view, not on reuse.
            if (newView) {
                setSoundEffectsRecursive(rowView, UApp.instance.initialized);
            }

            return rowView;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Pref)) {
                return;
            }

            Pref pref = (Pref) tag;
            if(!pref.enabled) {
                return;
            }
            // A clickAction replaces all built-in handling below, including category toggling and
            // dialogs.
            if(pref.clickAction != null) {
                pref.clickAction.run();
                return;
            }

            if (pref instanceof PrefCategory) {
                // Categories react only when the screen uses collapsible categories.
                if (categoriesCollapsed) {
                    PrefCategory pc = (PrefCategory) pref;
                    if (twoPane) {
                        // In two-pane mode a click selects a category like a tab. Clicking the one
                        // already open does nothing, and opening one closes all others.
                        if (pc.collapsed) {
                            return;
                        }
                        // show only this category
                        for (Pref p : (ArrayList<Pref>) allPrefs) {
                            if (p != pc && p instanceof PrefCategory) {
                                PrefCategory cat = (PrefCategory) p;
                                cat.collapsed = true;
                            }
                        }
                        pc.collapsed = false;

                    } else {
                        pc.collapsed = !pc.collapsed;
                    }
                    rebuildVisible();
                    notifyChanged(true);

                    // After expanding in single pane, the list scrolls so that up to the first two
                    // children are in view.
                    if (!twoPane && !pc.collapsed) {
                        for (int i = 0; i < visiblePrefs.size(); i++) {
                            final Pref item = (Pref) visiblePrefs.get(i);
                            if (item == pc) {
                                if (i + 2 < visiblePrefs.size() && ((Pref) visiblePrefs.get(i + 2)).parent == pc) {
                                    prefList.ensureVisible(i + 2);
                                } else if (i + 1 < visiblePrefs.size() && ((Pref) visiblePrefs.get(i + 1)).parent == pc) {
                                    prefList.ensureVisible(i + 1);
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (pref instanceof CheckBoxPref) {
                CheckBoxPref cpref = (CheckBoxPref) pref;
                ViewGroup container = (ViewGroup) view.findViewById(ViewIds.switchContainer);
                CompoundButton checkBox = (CompoundButton) container.getChildAt(0);
                // The pref is updated first, then the switch is set with its listener detached, so
                // setChecked is not applied a second time.
                cpref.setChecked(!cpref.checked);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(cpref.checked);
                checkBox.setOnCheckedChangeListener(checkChangeListener);
                setSliderEnabled(pref, view, pref.enabled && cpref.checked);

            } else if (pref instanceof ListPref) {
                ListPref listPref = (ListPref) pref;
                // Choosing an entry dismisses the dialog and stores it; see ListDialogAdapter.
                final DialogUtil dialog = new DialogUtil(PrefsScreenActivity.this);

                dialog.setTitle(listPref.title);
                dialog.makeTitleBold();
                dialog.setTitlePadding();

                LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogView = factory.inflate(LayoutIds.listDialog, null);
                final ListView listView = (ListView) dialogView.findViewById(ViewIds.list);
                listView.setAdapter(new ListDialogAdapter(dialog, listPref));

                dialog.addContentView(dialogView, 0, false);
                dialog.fitToActivity(PrefsScreenActivity.this);
                dialog.show(true);

            } else if(pref instanceof FontPref) {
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

            } else if (pref.changeAction != null) {
                pref.changeAction.run();
            }
        }
    };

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

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The tag holds the row position set in getView.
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
            String title = pref.entries[position];
            RadioButton radioButton = (RadioButton) rowView.findViewById(ViewIds.radioButton);
            radioButton.setText(title);
            radioButton.setChecked(position == pref.selectedIndex);
            // The position is stored as the tag for the click listener, because getItem returns
            // null.
            rowView.setTag(position);
            rowView.setOnClickListener(itemClickListener);
            return rowView;
        }
    }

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

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is set in getView for every checkbox row.
            CheckBoxPref pref = (CheckBoxPref) buttonView.getTag();
            pref.setChecked(isChecked);
            // set slider enabled state
            setSliderEnabled(pref, buttonView, isChecked);
        }
    };

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Object tag = seekBar.getTag();
            if (tag == null || !(tag instanceof Pref)) {
                return;
            }
            Pref pref = (Pref) tag;
            if (pref.sliderKey == null) {
                return;
            }
            // Converts progress back to a value and clamps it to the range. Example: progress 3,
            // step 5, min 10 gives 25.
            pref.sliderValue = Util.clampInt(progress * pref.sliderStep + pref.sliderMin, pref.sliderMin, pref.sliderMax);
            // Every progress change is saved, including changes not made by the user.
            UApp.instance.putIntPref(pref.sliderKey, pref.sliderValue);
            ViewParent vp = seekBar.getParent();
            // The value label must share the seek bar's direct parent.
            if (vp != null) {
                ((TextView) ((ViewGroup) vp).findViewById(ViewIds.sliderValue)).setText(pref.getValueText());
            }

            // The pref's own listener gets the value, not the raw progress, and only for changes
            // made by the user.
            if (pref.sliderListener != null && fromUser) {
                pref.sliderListener.onProgressChanged(seekBar, pref.sliderValue, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resetActivitySetup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two-pane mode needs collapsible categories and a tablet screen. It is fixed for the life
        // of the activity.
        twoPane = categoriesCollapsed && UApp.instance.isTabletScreen();
        resetActivitySetup();
        // When an error activity opens instead, no views or lists are set up.
        if(openErrorActivity()) {
            return;
        }

        contentView = inflateContentView(LayoutIds.prefsActivity, true, true, true);

        prefList = (CorrectListView) findViewById(ViewIds.list);
        prefAdapter = new PrefAdapter(visiblePrefs);
        prefList.setAdapter(prefAdapter);

        // The second pane and its adapter exist only in two-pane mode. refreshItem and
        // notifyChanged rely on that.
        View separatorView = findViewById(ViewIds.secondPane);
        separatorView.setVisibility(twoPane ? View.VISIBLE : View.GONE);
        if (twoPane) {
            secondList = (CorrectListView) findViewById(ViewIds.secondList);
            secondAdapter = new PrefAdapter(hiddenPrefs);
            secondList.setAdapter(secondAdapter);
        }

        // Runs last, because notifyChanged needs the adapters created above.
        reload();
    }
}
