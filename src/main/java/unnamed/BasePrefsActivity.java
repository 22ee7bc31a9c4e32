package unnamed;

import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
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
 * Settings screen built from an XML resource (set B's PrefsScreenActivity under the program's own
 * names). Rows are SeekBarItem (plain), PreferenceCategory, SwitchPreference, RadioListOption and
 * PuzzleIndexEntry (font); ItemAdapter binds them, activityCallback handles row clicks, itemListener
 * the switches and sliderListener the sliders.
 */
public abstract class BasePrefsActivity extends BaseActivity {
    /** Font list the font rows index into (nothing fills it in this version). */
    public static ArrayList fonts = new ArrayList();

    /** All rows in XML order, the rows listed in the first pane, the rows of the second pane. */
    public ArrayList items;
    public ArrayList groups;
    public ArrayList entries;
    public View.OnClickListener activityCallback;
    public CompoundButton.OnCheckedChangeListener itemListener;
    public SeekBar.OnSeekBarChangeListener sliderListener;
    /** Set before super.onCreate: the XML resource, and whether categories start collapsed. */
    public int prefsXmlId;
    public boolean usePrefsXml;
    /** Two panes: collapsible categories on a tablet screen, fixed for the life of the activity. */
    public boolean highlightCategories;
    public CorrectListView list;
    public ItemAdapter adapter;
    public CorrectListView secondList;
    public ItemAdapter secondAdapter;

    public static int parseResId(String strId) {
        if (CommonUtils.isNullOrEmpty(strId) || strId.charAt(0) != '@') {
            return 0;
        }
        try {
            return Integer.parseInt(strId.substring(1));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Resolves a compiled "@id" reference to its string; any other value, null included, is kept,
     * so literal titles in the XML work too.
     */
    public final String resolveString(String sid) {
        int id = parseResId(sid);
        return id != 0 ? getString(id) : sid;
    }

    private static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Rebuilds items from the XML. Only the first PreferenceScreen is read; an unknown tag stops
     * parsing, and the rows already read stay. A row that is not a category must be an empty
     * element: the event after its start tag is taken as its end tag.
     */
    public final void loadXml(int xmlId, boolean updateScreen) {
        items.clear();
        XmlResourceParser parser = getResources().getXml(xmlId);
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG || !parser.getName().equals("PreferenceScreen")) {
                    continue;
                }
                // depth counts the open categories; a category's end tag makes its own parent the
                // parent of the rows that follow.
                int depth = 0;
                PreferenceCategory parentCategory = null;
                for (eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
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
                    String name = parser.getName();
                    SeekBarItem item;
                    if (name.equals("Preference")) {
                        item = new SeekBarItem();
                    } else if (name.equals("PreferenceCategory")) {
                        depth++;
                        item = new PreferenceCategory(usePrefsXml);
                    } else if (name.equals("CheckBoxPreference")) {
                        item = new SwitchPreference();
                    } else if (name.equals("ListPreference")) {
                        item = new RadioListOption();
                    } else if (name.equals("FontPreference")) {
                        item = new PuzzleIndexEntry();
                    } else {
                        throw new Exception("unknown preference: " + name);
                    }
                    item.owner = parentCategory;
                    if (item instanceof PreferenceCategory) {
                        parentCategory = (PreferenceCategory) item;
                    }
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attr = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if (attr.equals("key")) {
                            item.subtitle = value;
                        } else if (attr.equals("title")) {
                            item.key = resolveString(value);
                        } else if (attr.equals("summary")) {
                            item.title = resolveString(value);
                        } else if (attr.equals("defaultValue")) {
                            item.onValueChanged(value);
                        } else if (attr.equals("entries")) {
                            item.onBind(this, value);
                        } else if (attr.equals("entryValues")) {
                            item.onUnbind(this, value);
                        } else if (attr.equals("icon")) {
                            item.id = parseResId(value);
                        } else if (attr.equals("sliderKey")) {
                            item.hint = value;
                        } else if (attr.equals("sliderMin")) {
                            item.minValue = parseInt(value, item.minValue);
                        } else if (attr.equals("sliderMax")) {
                            item.maxValue = parseInt(value, item.maxValue);
                        } else if (attr.equals("sliderStep")) {
                            item.stepValue = parseInt(value, item.stepValue);
                        } else if (attr.equals("sliderDefault")) {
                            item.currentValue = parseInt(value, item.currentValue);
                        } else if (attr.equals("sliderSuffix")) {
                            item.unit = resolveString(value);
                        }
                    }
                    // The value loads after all attributes, since it needs key, default and entries;
                    // a stored slider value overrides sliderDefault.
                    item.onSelected();
                    if (item.hint != null) {
                        item.currentValue = UApp.instance.getIntPref(item.hint, item.currentValue);
                    }
                    items.add(item);
                    if (!(item instanceof PreferenceCategory)) {
                        parser.next();
                    }
                }
                break;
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
     * Enables the slider of the row that holds view; rows without a slider are skipped.
     */
    public static void setSliderEnabled(SeekBarItem item, View view, boolean enabled) {
        if (item.hint == null) {
            return;
        }
        View row = view;
        for (ViewParent vp = view.getParent(); vp instanceof ViewGroup && !(vp instanceof AbsListView); vp = vp.getParent()) {
            row = (View) vp;
        }
        View slider = row.findViewById(R.id.slider);
        if (slider != null) {
            slider.setEnabled(enabled);
        }
    }

    /**
     * Single pane: top-level rows and the children of expanded categories, in XML order. Two panes:
     * top-level rows in the first, children of the expanded category in the second.
     */
    public final void rebuildVisible() {
        groups.clear();
        if (highlightCategories) {
            entries.clear();
        }
        for (Object o : items) {
            SeekBarItem item = (SeekBarItem) o;
            if (highlightCategories) {
                if (item.owner == null) {
                    groups.add(item);
                } else if (!item.owner.collapsed) {
                    entries.add(item);
                }
            } else if (item.owner == null || !item.owner.collapsed) {
                groups.add(item);
            }
        }
    }

    /** The first row whose preference key matches, or null. */
    public final SeekBarItem findPreference(String key) {
        for (Object o : items) {
            if (CommonUtils.equalsOrBothEmpty(((SeekBarItem) o).subtitle, key)) {
                return (SeekBarItem) o;
            }
        }
        return null;
    }

    public final void addPreference(SeekBarItem item) {
        items.add(item);
        rebuildVisible();
        notifyChanged(true);
    }

    public final void removePreference(SeekBarItem item) {
        if (item != null && items.remove(item)) {
            rebuildVisible();
        }
    }

    public final void setListValue(RadioListOption item, int index) {
        item.setSelectedIndex(index);
        notifyChanged(false);
    }

    /**
     * Rebinds one row if it is on screen (in two-pane mode only the second list is searched);
     * off-screen rows pick up the state when they are bound.
     */
    public final void refreshItem(SeekBarItem item) {
        CorrectListView listView = highlightCategories ? secondList : list;
        ItemAdapter itemAdapter = highlightCategories ? secondAdapter : adapter;
        boolean isCategory = item instanceof PreferenceCategory;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (row.getTag() != item) {
                continue;
            }
            View basicView = row.findViewById(R.id.clickItem);
            TextView titleView = (TextView) row.findViewById(isCategory ? R.id.categoryTitle : R.id.title);
            ImageView iconView = (ImageView) row.findViewById(isCategory ? R.id.iconCategory : R.id.icon);
            CompoundButton switchView = null;
            boolean sliderOn = true;
            if (item instanceof SwitchPreference) {
                switchView = (CompoundButton) ((LinearLayout) row.findViewById(R.id.switchHolder)).getChildAt(0);
                sliderOn = ((SwitchPreference) item).checked;
            }
            itemAdapter.bindPreference(item, basicView, titleView, switchView, iconView);
            setSliderEnabled(item, basicView, sliderOn && item.enabled);
            break;
        }
    }

    /** In two-pane mode the first list is rebound only when its rows changed. */
    public final void notifyChanged(boolean changedVisible) {
        if (highlightCategories) {
            if (changedVisible) {
                adapter.notifyDataSetChanged();
            }
            secondAdapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after the XML is read and before the visible rows are built: subclasses attach actions
     * and enable, disable or remove rows here.
     */
    public abstract void applyPreferences();

    public final void reload() {
        applyTaskAppearance(this, R.string.action_settings);
        loadXml(prefsXmlId, false);
        // In two-pane mode every category starts collapsed; the first one fills the second pane.
        if (highlightCategories) {
            for (Object o : items) {
                if (o instanceof PreferenceCategory) {
                    ((PreferenceCategory) o).collapsed = false;
                    break;
                }
            }
        }
        applyPreferences();
        rebuildVisible();
        notifyChanged(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTaskAppearance(this, R.string.action_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        highlightCategories = usePrefsXml && UApp.instance.isTabletScreen();
        applyTaskAppearance(this, R.string.action_settings);
        if (showErrorIfAny()) {
            return;
        }
        setupActionBar(R.layout.prefs_activity, true, true, true, false, 0, false, null);
        list = (CorrectListView) findViewById(R.id.list);
        adapter = new ItemAdapter(this, groups, 5);
        list.setAdapter(adapter);
        findViewById(R.id.secondPane).setVisibility(highlightCategories ? View.VISIBLE : View.GONE);
        if (highlightCategories) {
            secondList = (CorrectListView) findViewById(R.id.secondList);
            secondAdapter = new ItemAdapter(this, entries, 5);
            secondList.setAdapter(secondAdapter);
        }
        reload();
    }
}
