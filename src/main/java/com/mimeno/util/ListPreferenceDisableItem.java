/*
 * Extends ListPreference so that single entries can be switched off in its choice dialog.
 * setItemEnabled records the flags. onPrepareDialogBuilder finds the index of the current value
 * and fills the dialog through EntryListAdapter and ListClickListener. onDialogClosed stores the
 * entry at selectedIndex once the change listener accepts it.
 */
package com.mimeno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceDisableItem extends ListPreference
{     
        /**
         * Field initializers run after the superclass constructor, so these hold the entries read
         * from the attributes; onDialogClosed reads the values again.
         */
        CharSequence[] entryLabels = getEntries();
        CharSequence[] entryValues = getEntryValues();
        /**
         * Null means every entry is enabled; the array is created on the first setItemEnabled
         * call.
         */
        boolean [] itemEnabled;
        
        public ListPreferenceDisableItem(Context context) {
                this(context, null);
        }
        public ListPreferenceDisableItem(Context context,
                AttributeSet attrs)
        {
                super(context, attrs);
        }
        /**
         * The entries must be set before the first call. That call allocates one flag per entry,
         * all true; an index at or past the end is ignored.
         */
        public void setItemEnabled(int item, boolean enabled)
        {
                if (itemEnabled == null)
                {
                        itemEnabled = new boolean[getEntries().length];
                        for (int a = 0; a < itemEnabled.length; a++) itemEnabled[a] = true;
                }
                if (item < itemEnabled.length) itemEnabled[item] = enabled;
        }
        
        /**
         * findIndexOfValue gives -1 when the current value matches no entry; the dialog then has
         * no checked item and nothing is saved.
         */
        int selectedIndex;
        
        @Override
        protected void onPrepareDialogBuilder (AlertDialog.Builder builder)
        {
            selectedIndex = findIndexOfValue(getValue());
            
            builder.setSingleChoiceItems(new EntryListAdapter(this), selectedIndex, new ListClickListener(this));
               
            // The typical interaction for list-based dialogs is to have
            // click-on-an-item dismiss the dialog instead of the user having to
            // press 'Ok'.
            builder.setPositiveButton(null, null);
        }
        
        @Override
        protected void onDialogClosed (boolean positiveResult)
        {
            super.onDialogClosed(positiveResult);
            CharSequence[] entryValues = getEntryValues();
            // A negative result, an unmatched value or missing values leave the stored value
            // unchanged.
            if (positiveResult && selectedIndex >= 0 && entryValues != null)
            {
                String value = entryValues[selectedIndex].toString();
                if (callChangeListener(value))
                {
                    setValue(value);
                }
            }
        }
}
