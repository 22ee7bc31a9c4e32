/*
 * Stores the theme picked in the chooser through the runnable's activity and preference, then
 * dismisses the dialog that hosted the choice.
 */
package com.mimeno.jcross;

import android.app.Dialog;

final class ThemeChoiceListener implements MA.ThemeCallback {
    final ThemeDialogRunnable dialogRunnable;
    final Dialog dialog;

    ThemeChoiceListener(ThemeDialogRunnable dialogRunnable, Dialog dialog) {
        this.dialogRunnable = dialogRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onThemeChosen(int themeIndex) {
        dialogRunnable.activity.setListValue(dialogRunnable.listPref, themeIndex);
        dialog.dismiss();
    }
}
