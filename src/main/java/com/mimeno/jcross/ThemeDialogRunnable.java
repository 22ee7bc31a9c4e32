/*
 * When run, builds, styles and shows a theme chooser dialog from a preferences activity. Choices
 * go to a ThemeChoiceListener, which gets this runnable and the dialog so it can update the
 * preference and close the dialog.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import unnamed.RadioListOption;

final class ThemeDialogRunnable implements Runnable {
    final PrefsActivity activity;
    final RadioListOption listPref;

    ThemeDialogRunnable(PrefsActivity activity, RadioListOption listPref) {
        this.activity = activity;
        this.listPref = listPref;
    }

    public void run() {
        final LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog receives the view later through
        // setContentView.
        View view = li.inflate(ResIds.themeChooserLayout, null);
        BaseAdActivity.enableSoundFxReqByPref(view);
        Dialog dlg = new Dialog(activity);
        MessageDialog.styleDialog(dlg, true);
        dlg.setContentView(view);
        // The chooser layout includes a hint view that this dialog hides.
        view.findViewById(ViewIds.hintView).setVisibility(View.GONE);
        MA.bindThemeChoices(view, new ThemeChoiceListener(this, dlg));
        dlg.show();
    }
}
