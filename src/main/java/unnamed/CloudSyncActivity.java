/*
 * Base activity for screens that show cloud-sync account state and the sync dialog. It keeps the
 * signed-in user name, the account label and at most one open EmailSyncDialog, which
 * showUCloudDialog builds from a layout and wires to click listeners. syncIfNeeded throttles sync
 * requests by elapsed time and preferences before saving game state and starting sync.
 * showSyncHint and hideSyncHint share two preference keys that count dismissals and record when
 * the hint was last handled. Subclasses supply the account and sync event callbacks.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;

public abstract class CloudSyncActivity extends BaseActivity {
	
	/**
	 * Non-null while a sync dialog is open; showUCloudDialog refuses to open a second one while it
	 * is set.
	 */
	public EmailSyncDialog ucloudDialog;
	public String userName;	
	public TextView accountText; // when user not signed in, this view will hold sign in button
	
	public final void updateSignInButton() {
		// A null userName means nobody is signed in.
		boolean isLoggedIn = userName != null;
		int icon = R.drawable.ic_ucloud_small;
		
		if (isLoggedIn) {
			// A signed-in user with sync off gets the "off" icon; a signed-out user always gets
			// the normal icon next to the sign-in text.
			if (!UApp.isSyncEnabled())
				icon = R.drawable.ic_ucloud_small_off;
			accountText.setText(userName);
		} else {
			accountText.setText(getString(R.string.signIn));
		}
		
		setTextIcon(accountText, icon, false);
	}
	
	public final void showUCloudDialog(OnMapChangeListener listener) {
	    // Returns without doing anything if a dialog is already open or cloud access is
	    // unavailable.
	    if((ucloudDialog != null) || !CloudAccess.isAvailable()) return;
	    EmailSyncDialog dialog = new EmailSyncDialog(this, this);
	    ucloudDialog = dialog;
	    dialog.listener = listener;
	    // Availability is checked again once the dialog exists; on failure the field is reset so a
	    // later call can try again.
	    if (!CloudAccess.isAvailable()) {
	        ucloudDialog = null;
	        return;
	    }
	    // The dialog layout is inflated with no parent view; setContent attaches it later.
	    dialog.root = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dlg_ucloud, null);
	    dialog.txtAccount = (TextView) dialog.root.findViewById(R.id.tvUser);
	    dialog.avatarHolder = (AvaView) dialog.root.findViewById(R.id.avatar);
	    dialog.txtStatus = (TextView) dialog.root.findViewById(R.id.email);
	    dialog.txtEmail = (EditText) dialog.root.findViewById(R.id.editEmail);
	    dialog.txtEmail.setVisibility(View.GONE);
	    dialog.emailHolder = dialog.root.findViewById(R.id.emailHolder);
	    dialog.txtEmailIcon = (ImageView) dialog.root.findViewById(R.id.btnEditEmail);
	    dialog.txtEmailIcon.setVisibility(View.GONE);
	    View logoutButton = dialog.root.findViewById(R.id.btnLogout);
	    dialog.chkAutoSync = (CheckBox) dialog.root.findViewById(R.id.chkSync);
	    dialog.autoSyncRow = (View) dialog.chkAutoSync.getParent();
	    View syncNowButton = dialog.root.findViewById(R.id.btnSyncNow);
	    // The dialog is registered with the shared SelectionActions instance before any of its
	    // listeners are attached.
	    SelectionActions.instance.addListener(dialog);
	    // Each CloudDialogClickListener gets the dialog and a code from 0 to 5 that tells it which
	    // control was clicked.
	    logoutButton.setOnClickListener(new CloudDialogClickListener(dialog, 0));
	    dialog.txtStatus.setOnClickListener(new CloudDialogClickListener(dialog, 1));
	    dialog.root.findViewById(R.id.author).setOnClickListener(new CloudDialogClickListener(dialog, 2));
	    dialog.root.findViewById(R.id.comments).setOnClickListener(new CloudDialogClickListener(dialog, 3));
	    dialog.root.findViewById(R.id.btnFilterAuthor).setOnClickListener(new CloudDialogClickListener(dialog, 4));
	    dialog.chkAutoSync.setOnCheckedChangeListener(new CheckedChangeDispatcher(2, dialog));
	    syncNowButton.setOnClickListener(new CloudDialogClickListener(dialog, 5));
	    // Sync state is refreshed before the content is set and the status text updated, so the
	    // dialog shows current values when it opens.
	    dialog.refreshSyncState();
	    dialog.setContent(0, dialog.root, true);
	    dialog.updateSyncStatus();
	    ucloudDialog.setOnDismissListener(new DismissActionListener(22, this));
	    ucloudDialog.show(true);
	}
	
	public abstract void onAccountLoaded();
	
	public abstract void onUserChanged();
	
	public abstract void onSyncStateChanged();
	
	public abstract void onSyncFinished();
	
	/**
	 * Requests within 15 seconds of the last sync request start nothing; a manual request (neither
	 * automatic nor async) then just shows an "OK!" toast. Otherwise, an automatic request needs
	 * the auto_sync preference (default true), and an async one needs two hours (7200000 ms) since
	 * the last sync. For example, autoSync and async both true with the last sync one hour ago
	 * does nothing.
	 */
	public final void syncIfNeeded(boolean autoSync, boolean async, boolean checkSaveState) {
	    
        if(!UApp.hasElapsed(UApp.instance.lastSyncRequestTime, 15000L)) {
            if(!async && !autoSync) {
                UApp.showToast(this, "OK!", false);
                return;
            }
        } else if ((!autoSync || UApp.instance.getBoolPref("auto_sync", true)) && (!async || UApp.hasElapsed(UApp.instance.getLongPref("last_sync_time"), 7200000L))) {
            // Game state is saved first and handed to the sync together with the checkSaveState
            // flag.
            GameImprint saveState = Game2.instance.saveState();
            UApp.instance.sync.startSync(checkSaveState, saveState);
            
            // Keeps an open dialog's status text in step with the sync just started.
            if(ucloudDialog != null)ucloudDialog.updateSyncStatus();
        }
	}
	
	/*
	 * Shows the sync hint at most 3 times, at least a week apart, once 50 matching puzzles are found
	 * and only while sync is off.
	 */
    public final void showSyncHint(View hintView, View hintTarget, View syncStatusLayout) {
		// All three views are required; if any is null the method does nothing.
		if (syncStatusLayout != null && hintView != null && hintTarget != null) {
			if (UApp.instance.getIntPref(0, "SYNC_HINT_SHOWN_TIMES2") >= 3 || !UApp.hasElapsed(UApp.instance.getLongPref("SYNC_HINT_SHOWN_LASTTIME2"), 604800000L)) return;
			// Counts cells whose isMulti is true across all folders except FolderItem instances,
			// stopping as soon as the count reaches 50.
			int hitSolved = 0;
			ArrayList folders = UApp.instance.library.catList;
			outer:
			for (Object folderItem : folders) {
				FolderItem2 folder = (FolderItem2) folderItem;
                if (folder instanceof FolderItem)
                    continue;
                ArrayList cells = folder.cells;
                for (Object cell : cells) {
					// The count is only incremented when isMulti is true, because &&
					// short-circuits.
					if (((BaseGame) cell).isMulti() && ++hitSolved >= 50)
						break outer;
				}
			}
			if (hitSolved < 50)
				return;
			// With sync already on, only the time is recorded, which postpones the next check by a
			// week without using up one of the three showings.
			if (UApp.isSyncEnabled()) {
				UApp.instance.setLongPref("SYNC_HINT_SHOWN_LASTTIME2", System.currentTimeMillis());
				return;
			}
			// The balloon is attached to the target and status layout before the hint is made
			// visible.
			BalloonDrawable.attach(this, hintView, hintTarget, syncStatusLayout);
			hintView.setVisibility(View.VISIBLE);
			hintView.findViewById(R.id.syncHintClose).setOnClickListener(new SyncHintCloseListener(this, hintView));
		}
	}
    
	/**
	 * Hides the hint. When dismiss is true, it also adds one to the shown count, stamps the
	 * current time and saves the preferences, so repeated dismissals reach the limit of three.
	 */
	public static void hideSyncHint(View hintView, boolean dismiss) {
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
			if (dismiss) {
				UApp app = UApp.instance;
        		app.prefsDirty = true;
        		app.setIntPref(app.getIntPref(0, "SYNC_HINT_SHOWN_TIMES2") + 1, "SYNC_HINT_SHOWN_TIMES2");
                UApp.instance.setLongPref("SYNC_HINT_SHOWN_LASTTIME2", System.currentTimeMillis());
                UApp.instance.savePrefs();
			}
		}
	}
}
