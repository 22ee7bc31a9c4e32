/*
 * Click handler for the guild loot dialog, with three actions chosen by actionId. Action 0 marks
 * the dialog for auto-hide and dismisses it. Action 1 shows a tip for the item in the clicked
 * view's tag. Any other action moves the mosaic view into a full-screen black dialog the first
 * time it is asked for.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.R;

public final class ViewClickHandler implements View.OnClickListener {
    public final int actionId;
    public final GuildLootDialog dialogHolder;

    public ViewClickHandler(final GuildLootDialog dialogHolder, final int actionId) {
        this.actionId = actionId;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void onClick(final View v) {
        switch (actionId) {
            case 0:
                // The flag is set before dismiss, so it already holds when the dismissal is
                // handled.
                dialogHolder.autoHide = true;
                dialogHolder.dialog.dismiss();
                break;
            case 1:
                final Object tag2 = v.getTag();
                if (tag2 instanceof ItemEntry) {
                    final Item2 entry = ((ItemEntry) tag2).item;
                    final ItemDescription ti = entry.description;
                    // The last flag is true only when the item has a description, the loot has a
                    // selection and the item's type bit is clear in typeMask; for itemType 3 and
                    // typeMask 0b0101, bit 3 is 0, so it is true.
                    GuildScreen.showItemTip(dialogHolder.activity, null, v, dialogHolder.contentLayout, true, entry, false, false, ti != null && dialogHolder.lootData.selection != null && (dialogHolder.lootData.typeMask & (1L << ti.itemType)) == 0L, 3);
                    break;
                }
                break;
            default:
                // wasShown is set below and never cleared here, so the mosaic dialog opens at most
                // once per holder.
                if (!dialogHolder.showMosaic || dialogHolder.wasShown) {
                    break;
                }
                final Dialog mosaicDialog = new Dialog(dialogHolder.activity, R.style.FullDlgThemeBlack);
                BaseActivity.applyWindowTheme(dialogHolder.activity, mosaicDialog.getWindow());
                BaseActivity.applyWindowFlags(mosaicDialog.getWindow());
                // 16 is SOFT_INPUT_ADJUST_RESIZE, and -1 in the layout params below is
                // MATCH_PARENT for width and height.
                mosaicDialog.getWindow().setSoftInputMode(16);
                mosaicDialog.setCanceledOnTouchOutside(true);
                mosaicDialog.setCancelable(true);
                final ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(-1, -1);
                ((ViewGroup) dialogHolder.mosaicView.getParent()).removeView(dialogHolder.mosaicView);
                // A view can have only one parent, so it is detached above first; otherwise
                // setContentView throws IllegalStateException.
                mosaicDialog.setContentView(dialogHolder.mosaicView, p);
                dialogHolder.mosaicView.setBackgroundColor(-16777216);
                dialogHolder.mosaicView.setZoomPan(true);
                dialogHolder.mosaicView.setOnClickListener(new DismissListener2(mosaicDialog, 14));
                mosaicDialog.setOnDismissListener(new DismissActionListener(13, dialogHolder));
                mosaicDialog.show();
                dialogHolder.wasShown = true;
                break;
        }
    }
}
