package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;

/**
 * Click listener of the settings screen, by kind: 6 a row of BasePrefsActivity (target), 8 an
 * option of a list setting's dialog (target: the dialog's RadioOptionsAdapter).
 */
public final class ActivityCallback implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActivityCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind == 8) {
            RadioOptionsAdapter adapter = (RadioOptionsAdapter) this.target;
            adapter.dialog.dismiss();
            // The row's tag holds its position.
            adapter.activity.setListValue(adapter.options, (Integer) view.getTag());
            return;
        }
        BasePrefsActivity activity = (BasePrefsActivity) this.target;
        Object tag = view.getTag();
        if (!(tag instanceof SeekBarItem) || !((SeekBarItem) tag).enabled) {
            return;
        }
        SeekBarItem item = (SeekBarItem) tag;
        // A click action replaces all built-in handling below.
        if (item.listener != null) {
            item.listener.run();
            return;
        }
        if (item instanceof PreferenceCategory) {
            if (activity.usePrefsXml) {
                toggleCategory(activity, (PreferenceCategory) item);
            }
        } else if (item instanceof SwitchPreference) {
            SwitchPreference sp = (SwitchPreference) item;
            CompoundButton checkBox = (CompoundButton) ((ViewGroup) view.findViewById(R.id.switchHolder)).getChildAt(0);
            // The setting changes first; the switch follows with its listener detached.
            sp.setChecked(!sp.checked);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(sp.checked);
            checkBox.setOnCheckedChangeListener(activity.itemListener);
            BasePrefsActivity.setSliderEnabled(item, view, sp.checked);
        } else if (item instanceof RadioListOption) {
            RadioListOption option = (RadioListOption) item;
            CustomDialog dialog = new CustomDialog(activity);
            dialog.setTitle(option.key);
            View content = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.list_dialog, null);
            ((ListView) content.findViewById(R.id.list)).setAdapter(new RadioOptionsAdapter((PrefsActivity) activity, dialog, option));
            dialog.setContent(0, content, false);
            dialog.show(true);
        } else if (item.action != null) {
            item.action.run();
        }
    }

    /**
     * Two panes: a category is selected like a tab (the open one stays, the others close). One
     * pane: it opens or closes, and an opened one scrolls its first two rows into view.
     */
    private static void toggleCategory(BasePrefsActivity activity, PreferenceCategory pc) {
        if (activity.highlightCategories) {
            if (!pc.collapsed) {
                return;
            }
            for (Object o : activity.items) {
                if (o instanceof PreferenceCategory) {
                    ((PreferenceCategory) o).collapsed = o != pc;
                }
            }
        } else {
            pc.collapsed = !pc.collapsed;
        }
        activity.rebuildVisible();
        activity.notifyChanged(true);
        if (activity.highlightCategories || pc.collapsed) {
            return;
        }
        int i = activity.groups.indexOf(pc);
        for (int n = 2; n >= 1; n--) {
            if (i + n < activity.groups.size() && ((SeekBarItem) activity.groups.get(i + n)).owner == pc) {
                activity.list.ensureVisible(i + n);
                return;
            }
        }
    }
}
