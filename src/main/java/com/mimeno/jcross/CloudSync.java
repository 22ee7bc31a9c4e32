/*
 * Runs one sync cycle between local game data and the server. start either fetches the remote
 * puzzle and guild sections or, shortly after an earlier sync, skips the fetch. handleResponse
 * parses the two sections, merges them through loadPuzzleData and Scoring.mergeGuildData, and
 * uploads any resulting data as one multipart blob with a fresh sync id. Every path of the cycle
 * ends in finish, which builds the message and calls the callback. syncId, lastBlob and
 * lastSyncTime persist across cycles, and reset clears them after a failed upload.
 */
package com.mimeno.jcross;

import com.mimeno.jcross.Debug.Logger;
import com.mimeno.jcross.GameData.LoadOptions;
import com.mimeno.jcross.g.MosaicInfo;
import com.mimeno.jcross.g.Scoring;
import com.mimeno.jcross.g.SyncOutcome;
import com.mimeno.util.Util;

import java.util.ArrayList;

public class CloudSync {

    /**
     * Set true by start and false by finish; start returns at once while it is true, so only one
     * cycle runs at a time.
     */
    private volatile boolean running;
    /**
     * Passed to the callback on success; handleResponse may overwrite the caller's value from the
     * guild merge outcome.
     */
    private volatile boolean preferLocal;
    /**
     * Passed to the callback instead of preferLocal when the cycle fails.
     */
    private volatile boolean preferRemote;
    /**
     * Set when loadPuzzleData reports loaded data; onSuccess then saves progress.
     */
    private volatile boolean hasUpload;
    private volatile boolean hasDownload;
    private volatile boolean hasInvalidData;
    private volatile boolean hasChanges;
    /**
     * Set only in finish, when invalid data was received during a successful cycle.
     */
    private volatile boolean dataLost;
    private volatile String errorMessage;
    private volatile boolean reportErrors;
    /**
     * Local guild state handed to Scoring.mergeGuildData together with lastBlob.
     */
    private MosaicInfo sourceData;

    /** remote cloud sync id */
    private int syncId;
    /** last sent remote blob */
    private MosaicInfo lastBlob;
    /**
     * Start time of the previous cycle; a start within 15 seconds of it with a nonzero syncId
     * skips the download.
     */
    private long lastSyncTime;

    private SyncCallback callback;

    /**
     * Upper bits come from the low 20 bits of the current Unix seconds shifted left 12, and the
     * low 12 bits are random 0..4095; e.g. seconds 0x12345678 give 0x45678000 plus the random
     * part. The loop repeats until the id is nonzero, because 0 means no id.
     */
    private void newSyncId() {
        while ((syncId = ((0xFFFFF & (int) (System.currentTimeMillis() / 1000L)) << 12) | UApp.instance.random.nextInt(4096)) == 0){}
    }

    /**
     * Message priority: invalid-data warning, then any message already set, then a generic
     * completion or failure text.
     */
    private void finish(boolean success) {
        running = false;

        if (callback != null) {
            if (success) {
                if (hasInvalidData) {
                    errorMessage = "Sync: Invalid data received and rewritten, some progress in cloud may be lost";
                    dataLost = true;
                }
                if (errorMessage == null) {
                    errorMessage = UApp.instance.getString(StringIds2.syncCompleted);
                }
            } else if (errorMessage == null) {
                errorMessage = "Sync failed";
            }

            if (errorMessage != null) {
                Logger.log(errorMessage);
            }

            if ((!success || hasInvalidData) && reportErrors) {
                UApp.instance.reportError(new Exception(errorMessage), false);
            }

            if (callback != null)
                callback.onFinished(success, errorMessage, dataLost, success ? preferLocal : preferRemote, hasChanges);
        }
    }

    /**
     * Response layout is a 4-byte big-endian puzzle size fsz1 and guild size fsz2, then guildDt
     * and guildDp only when fsz2 > 0, then fsz1 puzzle bytes and fsz2 guild bytes.
     */
    private void handleResponse(byte[] data) {

            if (data.length < 8) {
                errorMessage = "Invalid header size";
                finish(false);
                return;
            }

            int fsz1 = Util.readIntBE(data, 0);
            int fsz2 = Util.readIntBE(data, 4);
            Logger.log("get: fsz1: " + fsz1 + ", fsz2: " + fsz2);

            int guildDt = 0;
            int guildDp = 0;
            int pos = 8;
            if (fsz2 > 0) {
                guildDt = Util.readIntBE(data, pos);
                pos += 4;
                guildDp = Util.readIntBE(data, pos);
                pos += 4;
                Logger.log("guildDt: " + guildDt + ", guildDp: " + guildDp);
            }

            // Sizes must account for every byte; e.g. fsz1 = 100 and fsz2 = 20 require 16 + 100 +
            // 20 = 136 bytes.
            if (fsz1 < 0 || fsz2 < 0 || pos + fsz1 + fsz2 != data.length) {
                errorMessage = "Invalid size";
                finish(false);
                return;
            }

            // An empty puzzle section while a sync id is held counts as expired; the 8 zero bytes
            // from the fast path in start always produce this.
            boolean expired = (fsz1 == 0 && syncId != 0);

            LoadOptions opt = new LoadOptions();
            UApp.instance.gameData.loadPuzzleData(fsz1 == 0 ? null : data, pos, fsz1, opt, true, true, expired);

            // Flags accumulate with OR from the false values set in start.
            hasUpload |= opt.loaded;
            hasDownload |= opt.changed;
            hasInvalidData |= opt.badBlob;

            if (opt.error) {
                if (opt.futureFormat) {
                    errorMessage = "Sync error: Please update the app";
                } else {
                    errorMessage = "Sync error: Something wrong";
                }
                Logger.log(errorMessage);
                finish(false);
                return;
            }

            SyncOutcome outcome = new SyncOutcome();
            // The guild section begins right after the puzzle section, at pos + fsz1.
            byte[] guildBlob = Scoring.mergeGuildData(outcome, sourceData, lastBlob, fsz2 == 0 ? null : data, pos + fsz1, fsz2, guildDt, guildDp);
            if (outcome.invalidData) {
                hasInvalidData = true;
            }

            // The merge outcome can override the caller's preference; with neither flag set, the
            // value passed to start is kept.
            if (outcome.useRemote) {
                preferLocal = false;
            } else if (outcome.useLocal) {
                preferLocal = true;
            }

            if (hasUpload || hasDownload || outcome.changed || opt.data != null || guildBlob != null) {
                hasChanges = true;
            }

            if (!opt.error && (opt.loaded || opt.changed)) {
                Achievements.resetAll(null);
            }

            byte[] fileData = opt.data;

            // With nothing to upload, the cycle succeeds without a second request.
            if (fileData == null && guildBlob == null) {
                Logger.log("sync: no need to send");
                onSuccess();
                return;
            }

            // puzzle data first, guild data appended after it
            if (fileData != null && guildBlob != null) {
                fileData = new byte[fileData.length + guildBlob.length];
                System.arraycopy(opt.data, 0, fileData, 0, opt.data.length);
                System.arraycopy(guildBlob, 0, fileData, opt.data.length, guildBlob.length);
            } else if (fileData == null) {
                fileData = guildBlob;
            }

            // flen1 and flen2 tell the server where to split the combined blob.
            int flen1 = 0;
            if (null != opt.data) {
                flen1 = opt.data.length;
            }
            int flen2 = 0;
            if (guildBlob != null) {
                flen2 = guildBlob.length;
            }

            Logger.log("send: fsz1:" + flen1 + ", fsz2: " + flen2);

            ArrayList<ApiRequest.RequestParam> params = new ArrayList<>();

            AccountFlow.addSessionParams(params, true);

            params.add(new ApiRequest.RequestParam("fsz1", String.valueOf(flen1)));
            params.add(new ApiRequest.RequestParam("fsz2", String.valueOf(flen2)));
            if (flen2 > 0) {
                params.add(new ApiRequest.RequestParam("gdt", String.valueOf(Scoring.getGuildTime())));
            }

            // Each upload gets a new id, which start later sends as sgi.
            newSyncId(); // new id for new data
            params.add(new ApiRequest.RequestParam("sgi", String.valueOf(syncId)));
            final String boundary = ApiRequest.boundaryFor(fileData);
            final boolean needLastBlob = guildBlob != null;
            ApiRequest.startPostRequest(UApp.plainPostG, null, ApiRequest.buildMultipartBody(boundary, params, "blob", fileData, "application/octet-stream", "1"), boundary, false, new ApiRequest.ResponseHandler() {
                @Override
                public void onResult(ApiRequest request, int status, byte[] response, String error) {
                    if (status == 0) {

                        // lastBlob is updated only after a confirmed upload that included guild
                        // data, so later merges compare against what the server holds.
                        if (needLastBlob) {
                            lastBlob = Scoring.captureGuildData();
                        }

                        onSuccess();

                    } else {
                        // Clearing syncId forces the next start to do a full download instead of
                        // the fast path.
                        reset();
                        handleError(status, error);
                    }
                }
            });
    }

    /**
     * Cancellation gets a fixed message; a "Login required" server message also clears the stored
     * session.
     */
    private void handleError(int status, String error) {
        if (ApiRequest.isCancelCode(status)) {
            errorMessage = "cancel";
        } else {
            errorMessage = ApiRequest.getErrorMessage(UApp.instance, status, error);

            if (errorMessage.contains("Login required")) {
                AccountFlow.clearSession();
            }
        }
        finish(false);
    }

    /**
     * Saves progress only when remote puzzle data was loaded, before reporting success.
     */
    private void onSuccess() {
        if (hasUpload) {
            UApp.instance.gameData.saveProgress(true, -5, false, false);
        }

        Logger.log("sync success");
        finish(true);
    }

    /**
     * Drops the sync id, last sent guild data and timestamp, so the next start cannot take the
     * fast path.
     */
    public void reset() {
        syncId = 0;
        lastBlob = null;
        lastSyncTime = 0L;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Uploads guild data alone, outside a sync cycle: it does not touch running, the flags or the
     * callback. An empty or null blob sends nothing.
     */
    public void sendGuildBlob(final byte[] blob) {
        if (blob == null || blob.length == 0) return;

        Logger.log("send guild blob: " + blob.length);

        ArrayList<ApiRequest.RequestParam> params = new ArrayList<>();

        AccountFlow.addSessionParams(params, true);

        params.add(new ApiRequest.RequestParam("fsz2", String.valueOf(blob.length)));
        params.add(new ApiRequest.RequestParam("gdt", String.valueOf(Scoring.getGuildTime())));

        newSyncId(); // new id for new data
        params.add(new ApiRequest.RequestParam("sgi", String.valueOf(syncId)));
        final String boundary = ApiRequest.boundaryFor(blob);
        ApiRequest.startPostRequest(UApp.plainPostG, null, ApiRequest.buildMultipartBody(boundary, params, "blob", blob, "application/octet-stream", "1"), boundary, false, new ApiRequest.ResponseHandler() {
            @Override
            public void onResult(ApiRequest request, int status, byte[] response, String error) {
                Logger.log("send guild blob result: " + status + " : " + error);

                if (status == 0) {
                    lastBlob = Scoring.captureGuildData();
                } else {
                    reset();
                }
            }
        });
    }


    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Resets the per-cycle flags before any early exit, so finish and the callback see only this
     * cycle's state.
     */
    public void start(boolean preferLocal, boolean preferRemote, MosaicInfo sourceData) {
        if (running) {
            Logger.log("syncing already started - exit");
            return;
        }

        Scoring.beginSync();

        // The previous time is read before it is overwritten, because the fast-path check needs
        // it.
        long prevLastSyncTime = lastSyncTime;
        long now = System.currentTimeMillis();

        lastSyncTime = now;
        UApp.instance.putLongPref("last_sync_time", now);

        errorMessage = null;
        reportErrors = false;
        this.preferLocal = preferLocal;
        this.preferRemote = preferRemote;
        this.sourceData = sourceData;
        running = true;
        hasDownload = false;
        hasUpload = false;
        hasInvalidData = false;
        hasChanges = false;
        dataLost = false;

        // Fails through finish so running is cleared and the callback still fires.
        if (!AccountFlow.isLoggedIn()) {
            errorMessage = "Sync error: Not logged in";
            finish(false);
            return;
        }

        Logger.log("start sync");

        // a recent sync with a known id skips the download and only sends local changes
        if (syncId != 0 && !UApp.isExpired(prevLastSyncTime, 15000L)) {
            Logger.log("skip fast sync get");
            // Eight zero bytes parse as empty puzzle and guild sections, so only local changes get
            // sent.
            handleResponse(new byte[8]);
            return;
        }

        ArrayList<ApiRequest.RequestParam> params = new ArrayList<>();

        AccountFlow.addSessionParams(params, true);
        // The known id tells the server which upload this client last made.
        if (syncId != 0) {
            params.add(new ApiRequest.RequestParam("sgi", String.valueOf(syncId)));
        }

        ApiRequest.startPostRequest(UApp.plainPostF, params, null, null, false, new ApiRequest.ResponseHandler() {
            @Override
            public void onResult(ApiRequest request, int status, byte[] response, String error) {
                if (status == 0) {
                    handleResponse(response);
                } else {
                    handleError(status, error);
                }
            }
        });

    }

    /**
     * Receives one call per finished cycle with the final message and flags.
     */
    abstract static class SyncCallback {
        public abstract void onFinished(boolean success, String error, boolean dataLost, boolean preferLocal, boolean hasChanges);
    }

}
