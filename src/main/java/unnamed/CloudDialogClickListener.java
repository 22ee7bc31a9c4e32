/*
 * Routes taps on the cloud dialog's buttons by kind to the EmailSyncDialog and its
 * CloudSyncActivity. Kind 6 has no button of its own: kind 1 puts the dialog into e-mail editing
 * and gives the field's icon a kind 6 listener, which ends editing and submits the address.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.UApp;

/**
 * Buttons of the cloud (account) dialog: 0 sign out, 1 edit the e-mail, 2 the account's own
 * puzzles, 3 the account's comments, 4 the account's puzzles as a library filter, 5 sync now.
 */
public final class CloudDialogClickListener implements View.OnClickListener {
    public final EmailSyncDialog dialog;
    public final int kind;

    public CloudDialogClickListener(EmailSyncDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        CloudSyncActivity activity = dialog.activity;
        switch (kind) {
            case 0: {
                // The state takes the dialog's listener and the current account first; the dialog
                // is dismissed only after that, and logout runs last.
                PublishState state = new PublishState();
                state.activity = activity;
                state.request = UApp.instance.getAccount();
                state.onUpdate = dialog.listener;
                dialog.dismiss();
                HermeticOverrides.logout(state, false);
                break;
            }
            case 1:
                dialog.emailEditing = true;
                dialog.txtStatus.setVisibility(View.GONE);
                // Editing starts from lastEmail. The keyboard action goes to the dialog's
                // editClickCallback, while the icon submits through kind 6.
                dialog.txtEmail.setText(dialog.lastEmail);
                dialog.txtEmail.setVisibility(View.VISIBLE);
                dialog.txtEmailIcon.setVisibility(View.VISIBLE);
                dialog.txtEmail.setOnEditorActionListener(dialog.editClickCallback);
                dialog.txtEmailIcon.setOnClickListener(new CloudDialogClickListener(dialog, 6));
                dialog.txtEmail.requestFocus();
                break;
            case 2:
            // These three buttons share one path: close the dialog and hand back to the activity.
            case 3:
            case 4:
                dialog.dismiss();
                activity.onSyncFinished();
                break;
            case 5:
                activity.syncIfNeeded(false, false, false);
                break;
            case 6:
                dialog.emailEditing = false;
                dialog.submitEmail();
                break;
        }
    }
}
