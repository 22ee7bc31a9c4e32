/*
 * Handles clicks on the settings screen. Kind 8 is a tap on an option in a list setting's dialog:
 * it closes the dialog and stores the option's index, which is read from the view's tag. Any other
 * kind reads the tapped row's SeekBarItem and acts only if the item is enabled. The item's own
 * listener takes priority; otherwise a category folds or unfolds, a switch toggles, a list setting
 * opens its options dialog, and any other item runs its action.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;

import java.util.ArrayList;

/**
 * Click listener of the settings screen, by kind: 6 a row of BasePrefsActivity (target), 8 an
 * option of a list setting's dialog (target: the dialog's RadioOptionsAdapter). (Moved from
 * com.mimeno.jcross.PrefsScreenActivity's itemClickListener and ListDialogAdapter.)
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
        // The dialog is dismissed before setListValue stores the option; the tag must be the
        // option's Integer index.
        if (this.kind == 8) {
            RadioOptionsAdapter adapter = (RadioOptionsAdapter) this.target;
            adapter.dialog.dismiss();
            int index = (Integer) view.getTag();
            adapter.activity.setListValue(adapter.options, index);
            return;
        }
        BasePrefsActivity activity = (BasePrefsActivity) this.target;
        Object tag = view.getTag();
        // A view without a SeekBarItem tag, or with a disabled item, is ignored.
        if (tag == null || !(tag instanceof SeekBarItem)) {
            return;
        }

        SeekBarItem pref = (SeekBarItem) tag;
        if(!pref.enabled) {
            return;
        }
        // A listener on the item pre-empts all the type handling below, including action.
        if(pref.listener != null) {
            pref.listener.run();
            return;
        }

        if (pref instanceof PreferenceCategory) {
            // Categories react only when usePrefsXml is set.
            if (activity.usePrefsXml) {
                PreferenceCategory pc = (PreferenceCategory) pref;
                // In highlight mode, tapping an open category does nothing. Tapping a closed one
                // opens it and closes every other category, so only one stays open.
                if (activity.highlightCategories) {
                    if (!pc.collapsed) {
                        return;
                    }
                    // show only this category
                    for (SeekBarItem p : (ArrayList<SeekBarItem>) activity.items) {
                        if (p != pc && p instanceof PreferenceCategory) {
                            PreferenceCategory cat = (PreferenceCategory) p;
                            cat.collapsed = true;
                        }
                    }
                    pc.collapsed = false;

                } else {
                    pc.collapsed = !pc.collapsed;
                }
                // rebuildVisible runs before notifyChanged so the list redraws the new set of
                // rows; groups is then searched for the category.
                activity.rebuildVisible();
                activity.notifyChanged(true);

                // After a category opens in toggle mode, the list scrolls to its second row if
                // that row belongs to it, else to its first. For example, a category at index 4
                // owning rows 5 and 6 scrolls to 6.
                if (!activity.highlightCategories && !pc.collapsed) {
                    for (int i = 0; i < activity.groups.size(); i++) {
                        final SeekBarItem item = (SeekBarItem) activity.groups.get(i);
                        if (item == pc) {
                            if (i + 2 < activity.groups.size() && ((SeekBarItem) activity.groups.get(i + 2)).owner == pc) {
                                activity.list.ensureVisible(i + 2);
                            } else if (i + 1 < activity.groups.size() && ((SeekBarItem) activity.groups.get(i + 1)).owner == pc) {
                                activity.list.ensureVisible(i + 1);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (pref instanceof SwitchPreference) {
            SwitchPreference cpref = (SwitchPreference) pref;
            ViewGroup container = (ViewGroup) view.findViewById(R.id.switchHolder);
            CompoundButton checkBox = (CompoundButton) container.getChildAt(0);
            cpref.setChecked(!cpref.checked);
            // The listener is detached while the box is set in code, so itemListener does not fire
            // a second time. The slider is then enabled only while the item is enabled and
            // checked.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(cpref.checked);
            checkBox.setOnCheckedChangeListener(activity.itemListener);
            BasePrefsActivity.setSliderEnabled(pref, view, pref.enabled && cpref.checked);

        } else if (pref instanceof RadioListOption) {
            RadioListOption listPref = (RadioListOption) pref;
            // Choosing an entry dismisses the dialog and stores it; see RadioOptionsAdapter.
            final CustomDialog dialog = new CustomDialog(activity);

            dialog.setTitle(listPref.key);
            dialog.applyTitlePadding();

            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = factory.inflate(R.layout.list_dialog, null);
            final ListView listView = (ListView) dialogView.findViewById(R.id.list);
            listView.setAdapter(new RadioOptionsAdapter((PrefsActivity) activity, dialog, listPref));

            dialog.setContent(0, dialogView, false);
            dialog.show(true);

        } else if (pref.action != null) {
            pref.action.run();
        }
    }
}
