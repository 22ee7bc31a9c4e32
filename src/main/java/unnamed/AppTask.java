package unnamed;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.MessageDialog;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import app.gfx.Logger;

/**
 * Work the app posts to its main handler. Kind 2: the guild progress received from the cloud
 * differs from the last synced one (CloudSyncManager keeps it in UApp.pendingGameBlob); once no
 * puzzle holds the dialog lock, the user is asked which one to keep: the cloud one replaces the
 * local guild (UApp.applyCloudGame), the local one is uploaded over the cloud one. The buttons
 * take clicks only after a second, so a tap meant for something else does not choose.
 */
public final class AppTask implements Runnable {
    public final UApp app;
    public final int kind;

    public AppTask(UApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            resolveGameConflict();
        }
    }

    void resolveGameConflict() {
        final UApp app = this.app;
        if (app.pendingGameBlob == null) {
            return;
        }
        if (app.isLocked() || app.conflictDialogShown) {
            Logger.log("guild conflict resolving locked");
            return;
        }
        final BaseActivity context = app.getActiveActivity();
        if (context == null) {
            return;
        }
        app.conflictDialogShown = true;
        final MessageDialog dialog = new MessageDialog(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.guild_conflict_dialog, null);
        BaseActivity.enableSoundFxReqByPref(dialogView);
        String colon = UApp.localizedColon(true);
        ((TextView) dialogView.findViewById(R.id.remoteInfo)).setText(
                context.getString(R.string.savedLabel) + colon + UApp.formatUnixTime(context, app.pendingGameTime));
        ((TextView) dialogView.findViewById(R.id.localInfo)).setText(
                context.getString(R.string.progressLabel) + colon + Game2.instance.getLevel());
        final View buttonRemote = dialogView.findViewById(R.id.useRemote);
        final View buttonLocal = dialogView.findViewById(R.id.useLocal);
        buttonRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                byte[] blob = app.pendingGameBlob;
                if (blob != null) {
                    app.pendingGameBlob = null;
                    app.pendingGameImprint = null;
                    UApp.applyCloudGame(blob, app.pendingGameMeta, app.pendingGameTime, app.openGame, false);
                    Logger.log("guild progress resolved: remote");
                    app.logEventFlags("gu_hotrepl_cloud", false, true);
                }
            }
        });
        buttonLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (app.pendingGameBlob != null) {
                    app.pendingGameBlob = null;
                    app.pendingGameImprint = null;
                    app.sync.uploadData(Game2.instance.toChecksummedBytes());
                    Logger.log("guild progress resolved: local");
                }
            }
        });
        buttonRemote.setClickable(false);
        buttonLocal.setClickable(false);
        dialog.addContentView(dialogView, 2, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                app.conflictDialogShown = false;
            }
        });
        dialog.show(false);
        dialogView.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonRemote.setClickable(true);
                buttonLocal.setClickable(true);
            }
        }, 1000);
    }
}
