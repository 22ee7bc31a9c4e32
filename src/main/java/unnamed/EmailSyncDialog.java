/*
 * Dialog controller for the signed-in cloud account: it shows the session name and saved avatar,
 * lets the user change the account email, and mirrors sync progress and the last successful sync
 * time. refreshSyncState fills the account widgets or, with no session, closes the dialog and
 * starts the publish flow. submitEmail validates and sends an email change, and updateSyncStatus
 * reads UApp.instance.sync.running and the stored success time. All three dereference view fields
 * such as root, txtEmail and chkAutoSync, so those must be assigned before they run.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.AvatarHelper;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;
import java.util.Locale;

public final class EmailSyncDialog extends CustomDialog implements ActionModeListener {
    public View root;
    public TextView txtAccount;
    public AvaView avatarHolder;
    public View emailHolder;
    public TextView txtStatus;
    public EditText txtEmail;
    public View emailEditHolder;
    public ImageView txtEmailIcon;
    public CheckBox chkAutoSync;
    public View autoSyncRow;
    public boolean autoSwitchLock;
    public boolean emailEditing;
    public boolean syncPending;
    /**
     * Email last known for the account; submitEmail sends nothing when the new text matches it or
     * both are empty.
     */
    public String lastEmail;
    public OnMapChangeListener listener;
    public final CloudSyncActivity context2;
    public final EditorActionListener editClickCallback = new EditorActionListener(1, this);
    public final LongClickHandler editCallback2 = new LongClickHandler(4, this);
    public final CloudSyncActivity activity;

    /**
     * The first activity supplies system services and strings; the second goes to the CustomDialog
     * superclass and is used for messages, avatars and the spinner.
     */
    public EmailSyncDialog(CloudSyncActivity cloudSyncActivity, CloudSyncActivity activity) {
        super(activity);
        this.context2 = cloudSyncActivity;
        this.activity = activity;
    }

    /**
     * Reloads the avatar with the given selection flags and list; nothing happens until
     * avatarHolder is set.
     */
    @Override
    public final void updateAvatar(SelectionActions flags, boolean z, boolean z2, ArrayList arrayList) {
        AvaView avatar = this.avatarHolder;
        if (avatar != null) {
            avatar.tryLoadMap(activity, flags, z, arrayList);
        }
    }

    public final void submitEmail() {
        String text = this.txtEmail.getText().toString().trim().toLowerCase(Locale.US);
        if (!HermeticOverrides.isValidEmail(text)) {
            CustomDialog.showMessage(activity, R.string.invalidEmail);
            return;
        }
        // The keyboard is hidden only when the service exists and the field still has a window
        // token.
        InputMethodManager inputMethodManager = (InputMethodManager) this.context2.getSystemService("input_method");
        if (!(inputMethodManager == null || this.txtEmail.getWindowToken() == null)) {
            inputMethodManager.hideSoftInputFromWindow(this.txtEmail.getWindowToken(), 0);
        }
        // Edit mode ends even when the email is unchanged: the icon and field become GONE (8) and
        // the status line VISIBLE (0).
        this.txtEmailIcon.setVisibility(8);
        this.txtEmail.setVisibility(8);
        this.txtStatus.setVisibility(0);
        if (CommonUtils.equalsOrBothEmpty(text, this.lastEmail)) {
            return;
        }
        // Without a session nothing is sent; with one, the status shows "..." until
        // EmailResponseCallback receives the reply to the chemail operation carrying the new
        // address.
        if (HermeticOverrides.isLoggedIn()) {
            this.txtStatus.setText("...");
            ArrayList params = new ArrayList<>();
            HermeticOverrides.addSessionParams(params, true);
            params.add(new FormField("op", "chemail"));
            params.add(new FormField("param", text));
            NetTask.start2(UApp.apiEndpoint, params, null, null, new EmailResponseCallback(this, 5, text));
        }
    }

    public final void refreshSyncState() {
        CloudSyncActivity activity = this.activity;
        boolean loggedIn = HermeticOverrides.isLoggedIn();
        if (!loggedIn) {
            // With no session the dialog closes and the publish flow starts with the app account
            // and this listener instead.
            this.dialog.dismiss();
            HermeticOverrides.startPublish(activity, UApp.instance.getAccount(), this.listener);
            return;
        }
        String sessionUserName = HermeticOverrides.getSessionName();
        if (sessionUserName == null) {
            sessionUserName = "";
        }
        this.txtAccount.setText(sessionUserName);
        AvaView avaView = this.avatarHolder;
        avaView.setMapIdAndVisibility(activity, AvatarHelper.getSavedAvatar(), SelectionActions.DEFAULT, 8);
        // The long-click editor is attached only when the low 24 bits of mapFlags are non-zero;
        // 0x01000000, for example, leaves it off.
        if ((avaView.mapFlags & 16777215) != 0) {
            avaView.setOnLongClickListener(this.editCallback2);
        }
        this.chkAutoSync.setEnabled(loggedIn);
        this.autoSyncRow.setEnabled(loggedIn);
        // autoSwitchLock is true only while the checkbox is set from code; checked requires both a
        // session and the auto_sync preference, which defaults to true.
        this.autoSwitchLock = true;
        this.chkAutoSync.setChecked(loggedIn && UApp.instance.getPrefBoolean("auto_sync", true));
        this.autoSwitchLock = false;
    }

    public final void updateSyncStatus() {
        // While a sync runs, the progress holder is VISIBLE and the button row INVISIBLE (4), so
        // the row keeps its space; otherwise progress is GONE and the buttons are shown.
        boolean p = UApp.instance.sync.running;
        View viewById = this.root.findViewById(R.id.progrHolder);
        int visibility = p ? 0 : 8;
        viewById.setVisibility(visibility);
        viewById = this.root.findViewById(R.id.syncBtnsHolder);
        visibility = p ? 4 : 0;
        viewById.setVisibility(visibility);
        viewById = this.root.findViewById(R.id.imgWaitSync);
        // The spinner starts only if none is attached and is cleared only if one is, so repeated
        // calls neither restart nor stack animations.
        if (p && viewById.getAnimation() == null) {
            viewById.startAnimation(MA.createSpinAnimation(this.activity, false));
        } else if (!p && viewById.getAnimation() != null) {
            viewById.clearAnimation();
        }
        TextView txtLastSync = (TextView) this.root.findViewById(R.id.txtLastSync);
        // A stored value of 0 means no successful sync yet and hides the label.
        long w = UApp.instance.getPrefLong("last_sync_time_success");
        visibility = w != 0 ? 0 : 8;
        txtLastSync.setVisibility(visibility);
        if (w != 0) {
            // Both times are converted to seconds and shifted by the time offset into local day
            // numbers; with offset 3600, now 90000 and last 80000 give days 1 and 0, so today is
            // false.
            long now = System.currentTimeMillis() / 1000;
            long last = w / 1000;
            long offset = 0 - UApp.getTimeOffset();
            // Same calendar day in local time
            boolean today = ((int) (((now - offset) / 86400) - ((last - offset) / 86400))) == 0;
            txtLastSync.setText(this.context2.getString(R.string.last_sync) + UApp.separator(true) + UApp.formatTime(this.context2, w, !today, today));
        }
    }
}
