package com.mimeno.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The single-choice rows of a {@link ListPreferenceDisableItem}: one row per entry label, and rows
 * switched off with setItemEnabled are drawn disabled and cannot be picked.
 */
public class EntryListAdapter extends ArrayAdapter<CharSequence> {
    final ListPreferenceDisableItem pref;

    public EntryListAdapter(ListPreferenceDisableItem pref) {
        super(pref.getContext(), android.R.layout.select_dialog_singlechoice,
                pref.entryLabels != null ? pref.entryLabels : new CharSequence[0]);
        this.pref = pref;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return pref.itemEnabled == null;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean[] enabled = pref.itemEnabled;
        return enabled == null || position >= enabled.length || enabled[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setEnabled(isEnabled(position));
        return v;
    }
}
