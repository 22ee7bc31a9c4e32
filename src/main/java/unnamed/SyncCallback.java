package unnamed;

import com.mimeno.jcross.UApp;

/**
 * The answers of the cloud sync requests (CloudSyncManager): kind 0 the synced data (merged by
 * handleResponse), kind 1 an upload of the guild progress alone, kind 2 the upload that ends a sync
 * (withGame: it carried the guild progress). After an upload with the guild, what the server holds is the
 * local guild: its imprint becomes the last synced one. A failed upload forgets the sync id, so the next
 * sync downloads everything again.
 */
public final class SyncCallback extends ResultCallback2 {
    public final CloudSyncManager manager;
    public final int kind;
    public final boolean withGame;

    public SyncCallback(CloudSyncManager manager, int kind) {
        this(manager, kind, false);
    }

    public SyncCallback(CloudSyncManager manager, int kind, boolean withGame) {
        this.manager = manager;
        this.kind = kind;
        this.withGame = withGame;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        CloudSyncManager manager = this.manager;
        if (kind == 0) {
            if (result == NetTask.STATUS_OK) {
                manager.handleResponse(data);
            } else {
                manager.handleError(result, text);
            }
            return;
        }
        if (result != NetTask.STATUS_OK) {
            manager.reset();
            if (kind == 2) {
                manager.handleError(result, text);
            }
            return;
        }
        if (kind == 1 || withGame) {
            GameImprint imprint = Game2.instance.saveState();
            manager.remoteImprint = imprint;
            UApp.instance.putStringPref("LAST_SYNC_IMPRINT", imprint.imprintString());
        }
        if (kind == 2) {
            if (manager.dataChanged) {
                UApp.instance.puzzles.runSaveTask(true, false, false, -5);
            }
            manager.finishSync(true);
        }
    }
}
