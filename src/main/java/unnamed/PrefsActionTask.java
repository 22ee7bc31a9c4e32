/*
 * Runnable that performs one preferences-screen action chosen by the code fixed at construction.
 * Codes 0 and 1 hide views, 2 refreshes state, 3 shows the sync hint, 4, 6 and 7 open confirmation
 * dialogs whose Yes buttons pass this task on to further handlers, 5 opens the privacy options
 * form, 8 updates flags on stored games, and any other code opens the store subscriptions page.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.ump.UserMessagingPlatform;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

public final class PrefsActionTask implements Runnable {
    public final int action;
    public final PrefsActivity activity;

    public PrefsActionTask(PrefsActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public final void run() {
        int i = this.action;
        PrefsActivity act = this.activity;
        switch (i) {
            case 0:
                View v = act.settings;
                // The view may be null, in which case nothing happens.
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                return;
            case 1:
                View view = act.toolbar;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                return;
            case 2:
                act.updateState();
                return;
            case 3:
                PrefsActivity prefs = this.activity;
                String string = prefs.getString(R.string.syncHint);
                // Shows the sync hint text with the cloud icon.
                CustomDialog.showDecoratedDialog(prefs, string, false, null, false, false, false, R.drawable.ic_ucloud, null, false, 0, false, false, false, null);
                return;
            case 4:
                String str = act.getString(R.string.delete_account);
                str = UApp.formatText(str, false);
                CustomDialog dialog = new CustomDialog(this.activity);
                dialog.setTitle(str);
                dialog.addButtonRes(R.string.No, null);
                // No closes with no handler; Yes hands this task and the title to ClickHandler3
                // with code 6.
                dialog.addButton(this.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ClickHandler3(6, this, str, false));
                dialog.show(true);
                return;
            case 5:
                UApp app = UApp.instance;
                // The form is shown only when consent info exists and privacy options are
                // required; otherwise nothing happens.
                if (app.consentInfo != null && app.privacyOptionsRequired) {
                    ConsentCallback callback = new ConsentCallback(0);
                    UserMessagingPlatform.showPrivacyOptionsForm(this.activity, callback);
                }
                return;
            case 6:
                String str2 = act.getString(R.string.reset_guild_progress);
                str2 = UApp.formatText(str2, false);
                CustomDialog dialog2 = new CustomDialog(this.activity);
                dialog2.setTitle(str2);
                dialog2.addButtonRes(R.string.No, null);
                // Yes hands this task and the title to ClickHandler3 with code 7.
                dialog2.addButton(this.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ClickHandler3(7, this, str2, false));
                dialog2.show(true);
                return;
            case 7:
                CustomDialog dialog3 = new CustomDialog(this.activity);
                dialog3.setTitleRes(R.string.confirmResetProgress1);
                dialog3.addButtonRes(R.string.No, null);
                // A second confirmation; Yes goes to ActionClickListener6 with code 24.
                dialog3.addButton(this.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(24, this));
                dialog3.show(true);
                return;
            case 8:
                PuzzleLibrary guildFolders = UApp.instance.folderList;
                ArrayList folders = guildFolders.catList;
                int count = 0;
                // Visits every game in every folder of the library's category list.
                for (int n = 0; n < folders.size(); n++) {
                    Object item = folders.get(n);
                    FolderItem2 folderItem = (FolderItem2) item;
                    for (int j = 0; j < folderItem.cells.size(); j++) {
                        Object game = folderItem.cells.get(j);
                        BaseGame baseGame = (BaseGame) game;
                        // A game counts when bit 0x1 is set and its type bits are 0: it gets type
                        // 2, the flag bit set and bit 0x20 cleared, since -0x21 is the complement
                        // of 0x20.
                        if ((baseGame.packedFlags & 0x1) != 0) {
                            if (baseGame.getTypeBits() == 0) {
                                baseGame.setTypeBits(2);
                                baseGame.setFlagBit(true);
                                baseGame.packedFlags &= -0x21;
                                count++;
                            }
                        }
                    }
                }
                // Achievements are recalculated and the library saved only when at least one game
                // changed.
                if (count > 0) {
                    Achievements.recalculateAll(null);
                    UApp.instance.folderList.runSaveTask(true, false, false, -6);
                }
                // The result is reported even when it is zero; three matched games give the found
                // text, a separator and 3.
                String msg = this.activity.getString(R.string.found) + UApp.separator(true) + count;
                CustomDialog.create(this.activity, msg, 0);
                return;
            default:
                int dpi = UApp.dpi;
                // Any code not listed above opens the store's subscriptions page for this app in a
                // viewer activity.
                String url = "https://play.google.com/store/account/subscriptions?package=com.mimeno.jcross";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.activity.startActivity(intent);
        }
    }
}
