package com.mimeno.util;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A tap on a row of a {@link ListPreferenceDisableItem} dialog: an enabled row becomes the
 * selection and closes the dialog as a positive answer (the value is stored in onDialogClosed);
 * a disabled row is ignored.
 */
public class ListClickListener implements DialogInterface.OnClickListener {
    final ListPreferenceDisableItem pref;

    public ListClickListener(ListPreferenceDisableItem pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean[] enabled = pref.itemEnabled;
        if (enabled != null && which >= 0 && which < enabled.length && !enabled[which]) {
            return;
        }
        pref.selectedIndex = which;
        pref.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        if (dialog instanceof Dialog) {
            ((Dialog) dialog).dismiss();
        } else {
            dialog.dismiss();
        }
    }
}
