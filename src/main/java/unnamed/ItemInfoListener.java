/*
 * Click handler for a tech icon. It reads the Tech from the clicked view's tag, has the dialog's
 * building append that tech's info to a spannable text, and shows the text in a decorated dialog.
 */
package unnamed;

import android.view.View;

/** A tech's icon in the techs list: shows the tech's tip (6). */
public final class ItemInfoListener implements View.OnClickListener {
    public final int kind;
    public final ClassesDialog dialog;

    public ItemInfoListener(int kind, ClassesDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A click does nothing when the view's tag is not a Tech or the dialog's activity is not a
        // BaseActivity.
        if (tag instanceof Tech && dialog.activity instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) dialog.activity;
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
            dialog.building.appendTechInfo(((Tech) tag).id, activity, ssb, true);
            CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0, null, false,
                    com.mimeno.jcross.R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
        }
    }
}
