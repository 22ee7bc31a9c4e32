/*
 * Builds a settings screen from an XML resource and keeps it in step with two lists. loadXml
 * parses the first PreferenceScreen into items, linking each row to its enclosing category through
 * owner. rebuildVisible then filters items into groups, and in two-pane mode also into entries,
 * skipping children of collapsed categories. The ItemAdapters show those lists, and notifyChanged
 * tells them to redraw. setXml must run before onCreate, which picks single or two-pane mode,
 * builds the adapters and calls reload; reload parses, lets the subclass apply its values, then
 * rebuilds and redraws.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectListView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * The settings screen built from an XML resource: the UApp version's com.mimeno.jcross.PrefsScreenActivity,
 * moved here under the program's own names. Its rows are SeekBarItem, PreferenceCategory,
 * SwitchPreference, RadioListOption and PuzzleIndexEntry; ItemAdapter (kind 5) shows them.
 */
public abstract class BasePrefsActivity extends BaseActivity {
    /**
     * Font list shared by all screens. PuzzleIndexEntry indexes into it, and the font dialog lists one row
     * per element.
     */
    public static ArrayList fonts = new ArrayList();
    public static float defaultTextSize = 16;

    public static int parseResId(String strId) {
        if (CommonUtils.isNullOrEmpty(strId)) {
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
     * Returns the resource string when sid is a numeric reference, otherwise sid itself, so
     * "Sound" stays "Sound".
     */
    private static String resolveString(Context context, String sid) {
        int id = parseResId(sid);
        return id != 0 ? context.getString(id) : sid;
    }

    /**
     * Rebuilds items from the XML resource. Only the first PreferenceScreen element is read. A
     * parse error or an unknown tag stops parsing, but the prefs already added stay in the list.
     * The visible lists are refreshed only when updateScreen is set.
     */
    public final void loadXml(int xmlId, boolean updateScreen) {
        // Items are cleared first, so a null parser leaves an empty list, and the early return
        // below skips the screen update even when updateScreen is set.
        items.clear();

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
                        // depth counts the categories currently open. On each category end tag
                        // parentCategory steps back to its own owner, so nested categories unwind
                        // one level at a time.
                        int depth = 0;
                        PreferenceCategory parentCategory = null;

                        // iterate over PreferenceScreen children elements and create preferences from them
                        for (eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            // Only category and screen end tags reach this branch, because the end
                            // tags of other prefs are consumed below. At depth 0 this is the
                            // PreferenceScreen's end, and the loop runs on to END_DOCUMENT.
                            if (eventType == XmlPullParser.END_TAG) {
                                if (depth > 0) {
                                    depth--;
                                    if (parentCategory != null) {
                                        parentCategory = parentCategory.owner;
                                    }
                                }
                                continue;
                            }
                            if (eventType != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            SeekBarItem pref;
                            if (name.equals("Preference")) {
                                pref = new SeekBarItem();
                            } else if (name.equals("PreferenceCategory")) {
                                depth++;
                                pref = new PreferenceCategory(usePrefsXml);
                            } else if (name.equals("CheckBoxPreference")) {
                                pref = new SwitchPreference();
                            } else if (name.equals("ListPreference")) {
                                pref = new RadioListOption();
                            } else if (name.equals("FontPreference")) {
                                pref = new PuzzleIndexEntry();
                            } else {
                                // Caught below, which stops parsing but keeps the prefs already in
                                // items.
                                throw new Exception("unknown preference: " + name);
                            }
                            // A category's owner is the category around it, taken before
                            // parentCategory moves down to the new category.
                            pref.owner = parentCategory;
                            if (pref instanceof PreferenceCategory) {
                                parentCategory = (PreferenceCategory) pref;
                            }

                            // load attributes
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrName = parser.getAttributeName(i);
                                // XML "key" goes to subtitle, "title" to key and "summary" to
                                // title; findPreference matches on subtitle, that is, on the XML
                                // key.
                                if (attrName.equals("key")) {
                                    pref.subtitle = parser.getAttributeValue(i);
                                } else if (attrName.equals("title")) {
                                    pref.key = resolveString(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("summary")) {
                                    pref.title = resolveString(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("defaultValue")) {
                                    // The raw default, entries and entryValues strings go to the
                                    // row type's own handlers, which may ignore them.
                                    pref.onValueChanged(parser.getAttributeValue(i));
                                } else if (attrName.equals("entries")) {
                                    pref.onBind(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("entryValues")) {
                                    pref.onUnbind(this, parser.getAttributeValue(i));
                                } else if (attrName.equals("icon")) {
                                    pref.id = parseResId(parser.getAttributeValue(i));
                                } else if (attrName.equals("sliderKey")) {
                                    pref.hint = parser.getAttributeValue(i);
                                } else if (attrName.equals("sliderMin")) {
                                    // A malformed number leaves the field at its previous value,
                                    // the same for the other slider numbers below.
                                    try {
                                        pref.minValue = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderMax")) {
                                    try {
                                        pref.maxValue = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderStep")) {
                                    try {
                                        pref.stepValue = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderDefault")) {
                                    try {
                                        pref.currentValue = Integer.parseInt(parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                } else if (attrName.equals("sliderSuffix")) {
                                    try {
                                        pref.unit = resolveString(this, parser.getAttributeValue(i));
                                    } catch (java.lang.NumberFormatException e) { }
                                }
                            }
                            // onSelected runs only after every attribute is set, so it sees the
                            // finished row.
                            pref.onSelected();
                            // A row with a slider key takes its stored int over sliderDefault. For
                            // example, sliderDefault 10 with a stored 14 gives 14, and with
                            // nothing stored it stays 10.
                            if (pref.hint != null) {
                                pref.currentValue = UApp.instance.getIntPref(pref.hint, pref.currentValue);
                            }
                            items.add(pref);

                            // non-category prefs: skip the following event (their end tag)
                            if (!(pref instanceof PreferenceCategory)) {
                                // Skips the next event, expected to be this element's end tag, so
                                // that tag neither lowers depth nor pops parentCategory.
                                parser.next();
                            }
                        }
                        // Leaves the outer loop, so any later PreferenceScreen in the resource is
                        // not read.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }

        if (updateScreen) {
            rebuildVisible();
            notifyChanged(true);
        }
    }

    /**
     * Rows without a slider key have no slider, so there is nothing to change.
     */
    public static void setSliderEnabled(SeekBarItem pref, View view, boolean enabled) {
        if (pref.hint == null) {
            return;
        }
        ViewGroup prefView = null;
        // Walks up from the clicked view to the enclosing row (id prefRow); the slider is looked
        // up only inside that row. If no such ancestor exists, nothing changes.
        for (ViewParent vp = view.getParent(); vp != null && vp instanceof ViewGroup; vp = vp.getParent()) {
            if (((ViewGroup) vp).getId() == R.id.prefRow) {
                prefView = (ViewGroup) vp;
                break;
            }
        }
        if (prefView != null) {
            View sliderView = prefView.findViewById(R.id.slider);
            if (sliderView != null) {
                sliderView.setEnabled(enabled);
            }
        }
    }

    /**
     * Single pane: top-level items plus children of expanded categories, in XML order. Two-pane:
     * every top-level item goes to the first pane, and children of expanded categories go to
     * entries for the second pane. Only the direct parent's collapsed flag is checked.
     */
    public final void rebuildVisible() {
        // In single pane, entries is left as it is, since only groups is shown.
        groups.clear();
        if (highlightCategories) {
            entries.clear();
        }
        // Example: top-level category C is collapsed, with child x, and top-level y follows.
        // Single pane gives groups [C, y]. In two-pane, groups is [C, y] and entries is empty. A
        // grandchild whose own parent is expanded still shows even when C is collapsed.
        for (SeekBarItem pref : (ArrayList<SeekBarItem>) items) {
            if (highlightCategories) {
                if (pref.owner == null) {
                    groups.add(pref);
                } else if (!pref.owner.collapsed) {
                    entries.add(pref);
                }
            } else {
                if (pref.owner == null || !pref.owner.collapsed) {
                    groups.add(pref);
                }
            }
        }
    }

    /**
     * items holds every parsed or added row, groups the rows of the first (or only) list.
     */
    public ArrayList items = new ArrayList();
    public ArrayList groups = new ArrayList();

    public ArrayList entries = new ArrayList();          // items shown in the second pane (two-pane mode)
    public boolean highlightCategories;         // the screen is split into two panes
    View contentView;

    public CorrectListView list;
    public ItemAdapter adapter;
    public int prefsXmlId;
    /**
     * highlightCategories can only be true when this is set; see onCreate.
     */
    public boolean usePrefsXml; // categories start collapsed and can be toggled

    public CorrectListView secondList;     // second pane list
    public ItemAdapter secondAdapter;

    /** The rows' listeners, set by the subclass: row clicks, switches, sliders (ItemAdapter binds them). */
    public View.OnClickListener activityCallback;
    public CompoundButton.OnCheckedChangeListener itemListener;
    public SeekBar.OnSeekBarChangeListener sliderListener;

    /**
     * Returns the first row whose subtitle matches under CommonUtils.equalsOrBothEmpty, or null.
     */
    public final SeekBarItem findPreference(String key) {
        for (SeekBarItem pref : (ArrayList<SeekBarItem>) items) {
            if (CommonUtils.equalsOrBothEmpty(pref.subtitle, key)) {
                return pref;
            }
        }
        return null;
    }

    /**
     * The new row goes at the end of items, so it follows all XML rows in both lists.
     */
    public final void addPreference(SeekBarItem item) {
        items.add(item);
        rebuildVisible();
        notifyChanged(true);
    }

    /**
     * The adapters are not notified here; the caller's notifyChanged redraws the lists.
     */
    public final void removePreference(SeekBarItem pref) {
        if (pref != null && items.remove(pref)) {
            rebuildVisible();
        }
    }

    public final void setListValue(RadioListOption pref, int index) {
        pref.setSelectedIndex(index);
        // false: in two-pane mode only the second list redraws, because the visible set is
        // unchanged.
        notifyChanged(false);
    }

    /**
     * Must be called before onCreate runs, because onCreate reads usePrefsXml to decide
     * highlightCategories and reload parses prefsXmlId.
     */
    protected void setXml(int prefsXmlId, boolean usePrefsXml) {
        this.prefsXmlId = prefsXmlId;
        this.usePrefsXml = usePrefsXml;
    }

    // refresh a single list item
    public final void refreshItem(SeekBarItem pref) {
        // In two-pane mode only the second list is searched, so rows of the first pane are not
        // refreshed here.
        CorrectListView listView = highlightCategories ? secondList : list;
        ItemAdapter adapter = highlightCategories ? secondAdapter : this.adapter;
        boolean isCategory = pref instanceof PreferenceCategory;
        for (int i = 0, N = listView.getChildCount(); i < N; i++) {
            final View rowView = listView.getChildAt(i);
            // Only a row currently on screen and tagged with this pref is rebound; off-screen rows
            // are left alone.
            if (rowView.getTag() == pref) {
                View titleLine = rowView.findViewById(R.id.clickItem);
                TextView titleView = (TextView) rowView.findViewById(isCategory ? R.id.categoryTitle : R.id.title);
                View checkContainer = null;
                ImageView iconView = (ImageView) rowView.findViewById(isCategory ? R.id.iconCategory : R.id.icon);
                boolean checkBoxEnabled = true;
                CompoundButton checked = null;
                if (pref instanceof SwitchPreference) {
                    checkContainer = rowView.findViewById(R.id.switchHolder);
                    // The switch is the first child of switchHolder.
                    checked = (CompoundButton) ((LinearLayout) checkContainer).getChildAt(0);
                    // For a switch row the slider follows the switch, so it is enabled only while
                    // the switch is on and the pref itself is enabled.
                    checkBoxEnabled = ((SwitchPreference) pref).checked;
                }

                adapter.bindPreference(pref, titleLine, titleView, checked, iconView);
                setSliderEnabled(pref, titleLine, checkBoxEnabled && pref.enabled);
                break;
            }
        }
    }

    // view data has changed
    public final void notifyChanged(boolean changedVisiblePrefs) {
        if (highlightCategories) {
            if(changedVisiblePrefs) {
                // The first pane holds the top-level rows, which change only when the visible set
                // does; the second pane redraws every time.
                adapter.notifyDataSetChanged();
            }
            secondAdapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public abstract void applyPreferences();

    // reload data from preferences
    public final void reload() {
        applyTaskAppearance(this, R.string.action_settings);

        // loadXml builds new row objects, so collapse states reset and the subclass must apply its
        // values again afterwards.
        loadXml(prefsXmlId, false);
        // In two-pane mode the first category is expanded so the second pane opens with content.
        if (highlightCategories) {
            for (SeekBarItem pref : (ArrayList<SeekBarItem>) items) {
                if (pref instanceof PreferenceCategory) {
                    ((PreferenceCategory) pref).collapsed = false;
                    break;
                }
            }
        }
        // Runs on the freshly parsed items, before the visible lists are rebuilt from them.
        applyPreferences();
        rebuildVisible();
        notifyChanged(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the settings title and look again for the new configuration.
        applyTaskAppearance(this, R.string.action_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two panes need both the XML-driven categories and a tablet screen; without usePrefsXml
        // the screen is always single pane.
        highlightCategories = usePrefsXml && UApp.instance.isTabletScreen();
        applyTaskAppearance(this, R.string.action_settings);
        // On an error the lists are never set up, so nothing below, reload included, runs.
        if(showErrorIfAny()) {
            return;
        }

        setupActionBar(R.layout.prefs_activity, true, true, true, false, 0, false, null);

        list = (CorrectListView) findViewById(R.id.list);
        // Kind 5 is the ItemAdapter mode for settings rows; it shows groups, so rebuildVisible and
        // notifyChanged keep it current.
        adapter = new ItemAdapter(this, groups, 5);
        list.setAdapter(adapter);

        View separatorView = findViewById(R.id.secondPane);
        // The second pane's container is hidden in single pane, and secondList and secondAdapter
        // then stay null.
        separatorView.setVisibility(highlightCategories ? View.VISIBLE : View.GONE);
        if (highlightCategories) {
            secondList = (CorrectListView) findViewById(R.id.secondList);
            secondAdapter = new ItemAdapter(this, entries, 5);
            secondList.setAdapter(secondAdapter);
        }

        // Last, because reload calls notifyChanged, which needs the adapters created above.
        reload();
    }
}
