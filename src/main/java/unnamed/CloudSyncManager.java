/*
 * Runs one cloud sync round. startSync sends a request to the sync endpoint with a SyncCallback.
 * handleResponse parses a reply: it merges the puzzle section into the puzzle library and compares
 * the game section with the local game's imprint. Any merged or newer local data is then sent as a
 * multipart upload; otherwise finishSync reports the outcome to the app and the active activity.
 * The volatile flags gather the round's outcome and are reset by startSync, while running blocks a
 * new round until finishSync clears it. requestId and lastSyncTime together let a repeat call
 * within 15 seconds of an upload skip the network.
 */
package unnamed;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

public final class CloudSyncManager {
    /**
     * Receives the finished result; finishSync casts its delegate to UApp.
     */
    public DelegatingAdapter callback;
    /**
     * Set by startSync and cleared by finishSync; while it is true, startSync returns at once.
     */
    public volatile boolean running;
    public volatile boolean showSuccessMessage;
    public volatile boolean showFailureMessage;
    public volatile boolean dataChanged;
    public volatile boolean dataMerged;
    /**
     * When set on success, finishSync replaces the message with the rewrite warning and marks it
     * as a warning.
     */
    public volatile boolean hasConflict;
    public volatile boolean hasWarning;
    public volatile String statusMessage;
    /**
     * Local game imprint given to startSync; handleResponse fails the round without it.
     */
    public GameImprint pendingImprint;
    /**
     * Zero until generateRequestId runs before an upload. A nonzero value is sent with the next
     * sync request.
     */
    public int requestId = 0;
    /**
     * Imprint the local game is compared with when a reply carries no game section.
     */
    public GameImprint remoteImprint;
    /**
     * Start time of the previous round in milliseconds, used for the 15-second check.
     */
    public long lastSyncTime = 0;

    public void reset() {
        requestId = 0;
        remoteImprint = null;
        lastSyncTime = 0;
    }

    /**
     * Packs the low 20 bits of the Unix time in seconds above 12 random bits; seconds 0x12345 and
     * random 0x0AB give 0x123450AB. The loop repeats until the value is nonzero, since zero means
     * no request id.
     */
    public void generateRequestId() {
        do {
            int hi = (int) (System.currentTimeMillis() / 1000) & 0xFFFFF;
            requestId = hi << 12 | UApp.instance.random.nextInt(4096);
        } while (requestId == 0);
    }

    /**
     * Clears running, fills in a default message if none was set, and on success stores the time
     * in preferences. It shows the message only if the matching show flag is set and the message
     * is not empty, then notifies the active activity. With a null callback, nothing is reported.
     */
    public void finishSync(boolean success) {
        running = false;
        if (callback != null) {
            if (success) {
                // A conflict overrides any earlier message.
                if (hasConflict) {
                    statusMessage = "Sync: Invalid data received and rewritten, some progress in cloud may be lost";
                    hasWarning = true;
                }
                if (statusMessage == null)
                    statusMessage = UApp.instance.getString(R.string.synchronizedSuccess);
            } else {
                if (statusMessage == null)
                    statusMessage = "Sync failed";
            }

            if (success) {
                boolean clearPuzzle = hasConflict;
            }

            DelegatingAdapter c = callback;
            if (c != null) {
                String msg = statusMessage;
                boolean warn = hasWarning;
                boolean showMsg = success ? showSuccessMessage : showFailureMessage;

                // The cast throws ClassCastException unless the delegate is a UApp.
                UApp app = (UApp) c.delegate;
                if (success) {
                    app.lastSyncTime = System.currentTimeMillis();
                    app.putLongPref("last_sync_time", app.lastSyncTime);
                    app.putLongPref("last_sync_time_success", app.lastSyncTime);
                }
                BaseActivity ba = app.getActiveActivity();
                if (ba != null) {
                    if (showMsg && !CommonUtils.isNullOrEmpty(msg)) {
                        UApp.showMessage(UApp.instance, msg, warn);
                    }
                    ba.onSyncFinished(success);
                }
            }
        }
    }

    public void handleResponse(byte[] data) {
        // Both length fields must be present. The throttled path in startSync passes 8 zero bytes,
        // which read as empty puzzle and game sections.
        if (data.length < 8) {
            statusMessage = "Invalid header size";
            finishSync(false);
            return;
        }
        // Header: puzzle data length, game data length, then game meta and time when game data is present
        int dataLen = CommonUtils.readBigEndianInt(0, data);
        int gameLen = CommonUtils.readBigEndianInt(4, data);
        int metaLen = 0;
        int headerSize = 8;

        int remoteTimeA = 0;

        // Game meta length and remote time follow only when there is a game section. For example,
        // dataLen 100 and gameLen 60 need 16 + 100 + 60 = 176 bytes.
        if (gameLen > 0) {
            metaLen = CommonUtils.readBigEndianInt(8, data);
            remoteTimeA = CommonUtils.readBigEndianInt(12, data);
            headerSize = 16;
        }
        // The sizes must add up to the array length exactly, so extra or missing bytes are
        // rejected.
        if (dataLen < 0 || gameLen < 0 || headerSize + dataLen + gameLen != data.length) {
            statusMessage = "Invalid size";
            finishSync(false);
            return;
        }
        // True only for an empty puzzle section when a request id exists; the value is passed to
        // syncWithBlob.
        boolean requestedFullUpload = dataLen == 0 && requestId != 0;
        SyncResult result = new SyncResult();
        byte[] cloudBlob = null;
        // The whole reply is passed with headerSize and dataLen, so syncWithBlob reads the puzzle
        // section in place without a copy.
        if (dataLen != 0) cloudBlob = data;
        PuzzleLibrary pz = UApp.instance.puzzles;
        if (!result.failed) {
            result.merged = false;
            result.changed = false;
            result.conflict = false;
            // Any puzzle section cancels that request.
            if (cloudBlob != null || dataLen > 0)
                requestedFullUpload = false;
            try {
                pz.syncWithBlob(cloudBlob, headerSize, dataLen, result, requestedFullUpload);
                // On a conflict, a second call with no blob follows, using the same result object.
                if (!result.failed && result.conflict)
                    pz.syncWithBlob(null, 0, 0, result, requestedFullUpload);
            } catch (Exception ex) {
                result.failed = true;
                UApp.logException(ex, false);
            }
        }
        // Outcomes are OR-ed into the round's flags.
        dataChanged |= result.changed;
        dataMerged |= result.merged;
        hasConflict |= result.conflict;
        if (result.failed) {
            if (result.needsUpdate) {
                statusMessage = "Sync error: Please update the app";
            } else {
                statusMessage = "Sync error: Something wrong";
            }
            finishSync(false);
            return;
        }

        Game2 game = Game2.instance;
        GameImprint selfBeforeCalcSum = pendingImprint;
        GameImprint gameImprint = remoteImprint;
        byte[] gameBlob = null;
        if (gameLen != 0) gameBlob = data;
        // Without a local imprint there is nothing to compare, so the round fails.
        if (selfBeforeCalcSum == null) {
            ErrorReport.report("sync: no imprint of the local guild");
            finishSync(false);
            return;
        }
        boolean invalidGame = false;
        boolean receivedNewGame = false;
        boolean deferredGame = false;
        boolean gameChanged = false;
        boolean checkLocalGame = true;
        byte[] gameUpload = null;
        if (gameBlob != null && gameLen > 0) {
            GameImprint receivedGameImprint = null;
            try {
                byte[] gameBytes = new byte[gameLen];
                System.arraycopy(gameBlob, headerSize + dataLen, gameBytes, 0, gameLen);
                // The top 16 bits of VariantHolder.deriveKey's result select the format. From 17
                // up, the last 4 bytes hold a checksum over the bytes before them.
                int v = VariantHolder.deriveKey(gameBytes) >>> 16;
                int checksumSize = v >= 17 ? gameLen - 4 : gameLen;
                int expected = VariantHolder.mixBytes(gameBytes, checksumSize, 523260599);
                boolean checksumMatches = true;
                // Newer formats end with a 4-byte little-endian checksum
                if (v >= 17) {
                    // Each stored byte must equal the matching byte of the computed value, lowest
                    // byte first.
                    if ((gameBytes[checksumSize] != (byte) (expected & 0xFF)) ||
                            (gameBytes[checksumSize + 1] != (byte) (expected >>> 8 & 0xFF)) ||
                            (gameBytes[checksumSize + 2] != (byte) (expected >>> 16 & 0xFF)) ||
                            (gameBytes[checksumSize + 3] != (byte) (expected >>> 24 & 0xFF)))
                        checksumMatches = false;
                }
                if (checksumMatches) {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(gameBytes));

                    // The version sits in the high 16 bits and a flag in bit 0. Versions outside 1
                    // to 27 leave the imprint null, which marks the game invalid.
                    int versionAndFlags = dataInputStream.readInt();
                    int version = versionAndFlags >>> 16;
                    if (version >= 1 && version <= 27) {
                        receivedGameImprint = new GameImprint();
                        receivedGameImprint.flag = (versionAndFlags & 0x1) != 0;
                        receivedGameImprint.countA = dataInputStream.readInt();
                        receivedGameImprint.countB = dataInputStream.readInt();
                        // Read and discarded.
                        dataInputStream.readInt();
                        receivedGameImprint.timeA = dataInputStream.readInt();
                        receivedGameImprint.timeB = dataInputStream.readInt();
                        receivedGameImprint.sizeA = dataInputStream.readInt();
                        receivedGameImprint.sizeB = dataInputStream.readInt();
                        receivedGameImprint.sizeC = dataInputStream.readInt();
                        receivedGameImprint.sizeD = dataInputStream.readInt();
                        receivedGameImprint.checksum = (long) (dataInputStream.readInt()) & 0xFFFFFFFFL;
                        int bits = dataInputStream.readInt();
                        receivedGameImprint.bits = bits & 0xFFFF;
                        // The checksum is 48 bits: the low 32 come from the previous int, and the
                        // top half of this int is shifted up 16. For example, 0xABCD0007 gives
                        // bits 7 and adds 0xABCD00000000.
                        receivedGameImprint.checksum |= (bits & 0xFFFF0000L) << 16;
                        dataInputStream.close();
                        // An imprint failing isValid is treated like an unreadable one.
                        if (!receivedGameImprint.isValid())
                            receivedGameImprint = null;
                    }
                }
            } catch (Exception e) {
                // Read errors, such as an array too short for all fields, also mark the game
                // invalid.
                e.printStackTrace();
                receivedGameImprint = null;
            }
            gameImprint = receivedGameImprint;
            if (receivedGameImprint == null) {
                invalidGame = true;
            } else {
                int selfTimeA = selfBeforeCalcSum.timeA;
                int gameTimeA = receivedGameImprint.timeA;
                int selfBits = selfBeforeCalcSum.bits;
                int gameBits = receivedGameImprint.bits;
                // The remote game is taken when the counts differ, its timeA is later, or the
                // times tie and its bits are higher. For example, local timeA 100 against remote
                // 120 takes the remote game.
                if (selfBeforeCalcSum.countB != receivedGameImprint.countB ||
                        selfTimeA < gameTimeA ||
                        (selfTimeA == gameTimeA && selfBits < gameBits))
                {
                    byte[] newGameBlob = new byte[gameLen];
                    System.arraycopy(gameBlob, headerSize + dataLen, newGameBlob, 0, gameLen);
                    if (UApp.instance.openGame == null) {
                        // With no open game, a fresh imprint of the current state is used for the
                        // check below.
                        selfBeforeCalcSum = game.saveState();
                    }
                    checkLocalGame = false;
                    gameChanged = true;
                    String imprintStr = UApp.instance.getStringPref("LAST_SYNC_IMPRINT", null);
                    // The game is applied directly when the local imprint matches the one stored
                    // after the last sync, or when none is stored and the local timeA is 0. The
                    // condition reads (A && B) || C.
                    if (imprintStr == null && selfBeforeCalcSum.timeA == 0 || CommonUtils.equalsOrBothEmpty(imprintStr, selfBeforeCalcSum.imprintString())) {
                        boolean firstGame = selfBeforeCalcSum.timeA == 0;
                        UApp.applyCloudGame(newGameBlob, metaLen, remoteTimeA, UApp.instance.openGame, firstGame);
                        receivedNewGame = true;
                        UApp app = UApp.instance;
                        // After the cloud game is applied to an open game, the open game is
                        // cleared and the local game's bytes are queued for upload.
                        if (app.openGame != null) {
                            app.openGame = null;
                            gameUpload = game.toChecksummedBytes();
                        }
                    } else {
                        // Local game differs from the last synced one: let the app ask the user
                        UApp app2 = UApp.instance;
                        app2.pendingGameBlob = newGameBlob;
                        app2.pendingGameMeta = metaLen;
                        app2.pendingGameTime = remoteTimeA;
                        app2.pendingGameImprint = receivedGameImprint;
                        // The prompt is posted through the app's handler to run later, and the
                        // success message is suppressed below.
                        app2.handler.post(new AppTask(app2, 2));
                        deferredGame = true;
                    }
                }
            }
        }
        // When the remote game was not taken and the local checksum is nonzero, the game is
        // uploaded unless every compared imprint field matches.
        if (checkLocalGame && game.computeChecksum() != 0) {
            boolean upToDate = false;
            if (gameImprint != null) {
                GameImprint imprint = game.saveState();
                upToDate = imprint.countB == gameImprint.countB && imprint.timeA == gameImprint.timeA &&
                        imprint.bits == gameImprint.bits && imprint.sizeA == gameImprint.sizeA &&
                        imprint.sizeB == gameImprint.sizeB && imprint.sizeC == gameImprint.sizeC &&
                        imprint.sizeD == gameImprint.sizeD &&
                        imprint.checksum == gameImprint.checksum && imprint.flag == gameImprint.flag;
            }
            if (!upToDate)
                gameUpload = game.toChecksummedBytes();
        }
        // An unreadable game section counts as a conflict, so finishSync shows the rewrite
        // warning.
        if (invalidGame)
            hasConflict = true;
        if (deferredGame)
            showSuccessMessage = false;
        else if (receivedNewGame)
            showSuccessMessage = true;
        if (!dataChanged && !dataMerged && !gameChanged) {
            byte[] unchangedData = result.data;
        }
        if (!result.failed && (result.changed || result.merged)) {
            // Achievements are recalculated only when the puzzle data changed or merged.
            Achievements.recalculateAll(null);
        }
        byte[] mergedBlob = result.data;
        // The upload blob is the merged puzzle bytes followed by the game bytes, with both lengths
        // sent as fields. For example, 200 and 80 bytes give a 280-byte blob with fields 200 and
        // 80.
        if (mergedBlob != null || gameUpload != null) {
            int mergedLen = mergedBlob == null ? 0 : mergedBlob.length;
            int gameLenNew = gameUpload == null ? 0 : gameUpload.length;
            if (mergedBlob != null && gameUpload != null) {
                byte[] combined = new byte[mergedLen + gameLenNew];
                System.arraycopy(mergedBlob, 0, combined, 0, mergedLen);
                System.arraycopy(gameUpload, 0, combined, mergedLen, gameLenNew);
                mergedBlob = combined;
            } else if (mergedBlob == null)
                mergedBlob = gameUpload;
            ArrayList<FormField> formFields = new ArrayList<>();
            HermeticOverrides.addSessionParams(formFields, true);
            formFields.add(new FormField("", String.valueOf(mergedLen)));
            formFields.add(new FormField("", String.valueOf(gameLenNew)));
            if (gameLenNew > 0) {
                game = Game2.instance;
                // Seconds since lastRewardDay days times 86,400,000 ms, clamped to between 0 and
                // 31,536,000 (365 days), so the int cast cannot overflow.
                long secondsSinceDayStart = (System.currentTimeMillis() - game.lastRewardDay * 86400000L) / 1000L;
                if (secondsSinceDayStart < 0L)
                    secondsSinceDayStart = 0L;
                else if (secondsSinceDayStart > 31536000L)
                    secondsSinceDayStart = 31536000L;
                formFields.add(new FormField("", String.valueOf((int) secondsSinceDayStart)));
            }
            // Each upload gets a fresh request id, which is kept for the next startSync.
            generateRequestId();
            formFields.add(new FormField("", String.valueOf(requestId)));
            String boundary = NetTask.makeBoundary(mergedBlob);
            byte[] body = NetTask.buildMultipartBody(boundary, formFields, "blob", mergedBlob, "application/octet-stream");
            boolean willUploadGame = gameUpload != null;
            // finishSync is not called on this path, so running stays true.
            NetTask.start2(UApp.uploadEndpoint, null, body, boundary, new SyncCallback(this, 2, willUploadGame));
            return;
        }
        if (dataChanged)
            UApp.instance.puzzles.runSaveTask(true, false, false, -5);
        finishSync(true);
    }

    public void uploadData(byte[] blob) {
        // A null or empty blob sends nothing and does not touch running or the flags.
        if (blob == null || blob.length == 0)
            return;
        ArrayList<FormField> formFields = new ArrayList<>();
        HermeticOverrides.addSessionParams(formFields, true);
        formFields.add(new FormField("", String.valueOf(blob.length)));
        Game2 game = Game2.instance;
        long secondsSinceDayStart = (System.currentTimeMillis() - game.lastRewardDay * 86400000L) / 1000L;
        if (secondsSinceDayStart < 0L)
            secondsSinceDayStart = 0L;
        else if (secondsSinceDayStart > 31536000L)
            secondsSinceDayStart = 31536000L;
        // The same clamped seconds value as in handleResponse.
        formFields.add(new FormField("", String.valueOf((int) secondsSinceDayStart)));
        generateRequestId();
        formFields.add(new FormField("", String.valueOf(requestId)));
        String boundary = NetTask.makeBoundary(blob);
        byte[] body = NetTask.buildMultipartBody(boundary, formFields, "blob", blob, "application/octet-stream");
        // Unlike handleResponse's upload, there is no puzzle length or game length pair here, only
        // one length field.
        NetTask.start2(UApp.uploadEndpoint, null, body, boundary, new SyncCallback(this, 1));
    }

    public void startSync(boolean showMessage, GameImprint imprint) {
        if (running)
            return;
        Game2 game = Game2.instance;
        // Pending game changes are applied first, so the sync works from current state.
        if (game.unsaved)
            game.runUpdate();
        long now = System.currentTimeMillis();
        long lastSync = lastSyncTime;
        // Updated before the 15-second check, so each call restarts the window measured from this
        // time.
        lastSyncTime = now;
        UApp.instance.putLongPref("last_sync_time", now);
        statusMessage = null;
        showSuccessMessage = showMessage;
        showFailureMessage = true;
        pendingImprint = imprint;
        running = true;
        dataMerged = false;
        dataChanged = false;
        hasConflict = false;
        hasWarning = false;
        // Flags were reset above, so the failure message reflects only this round.
        if (!HermeticOverrides.isLoggedIn()) {
            statusMessage = "Sync error: Not logged in";
            finishSync(false);
            return;
        }
        // Unless UApp.hasElapsed reports 15 seconds since the previous call, a round after an
        // upload handles 8 zero bytes as an empty reply instead of sending a request.
        if (requestId != 0 && !UApp.hasElapsed(lastSync, 15000L)) {
            handleResponse(new byte[8]);
            return;
        }
        ArrayList<FormField> formFields = new ArrayList<>();
        HermeticOverrides.addSessionParams(formFields, true);
        // The request id from the last upload is sent along when there is one.
        if (requestId != 0)
            formFields.add(new FormField("", String.valueOf(requestId)));
        NetTask.start2(UApp.syncEndpoint, formFields, null, null, new SyncCallback(this, 0));
    }

    public void handleError(int errorCode, String errorMessage) {
        String message;
        // Cancel codes become the message "cancel". A formatted error containing "Login required"
        // also clears the session. Either way, the round ends as failed.
        if (NetTask.isCancelCode(errorCode)) {
            message = "cancel";
        } else {
            message = NetTask.formatError(UApp.instance, errorMessage, errorCode);
            if (message.contains("Login required"))
                HermeticOverrides.clearSession();
        }
        statusMessage = message;
        finishSync(false);
    }
}
