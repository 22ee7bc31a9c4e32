/*
 * Packs many small deferred actions into one Runnable. The constructor sets kind, which picks the
 * branch run() takes. target is the object acted on and payload the value handed to it; each
 * branch casts them to the types it expects, so a kind paired with the wrong objects fails with
 * ClassCastException. The branches cover billing-override futures, bitmaps delivered to views that
 * may have been reused, game board and palette edits, preference items, WorkManager scheduling,
 * Google API connection and sign-in results, toasts and an interstitial load. Kind 21 is the
 * worker loop of a SerialExecutor, carried out by drainQueue. toString gives special text only for
 * kinds 0 and 21.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/** Runnable whose behaviour is selected by {@code kind}. */
public final class DispatchRunnable implements Runnable {
    /**
     * Set once by a constructor. The SerialExecutor constructor always uses 21; any value outside
     * 0–28 runs the default branch.
     */
    public final int kind;
    /**
     * Not final because drainQueue reuses it to hold the task currently running. toString reads it
     * for kind 21 to report that task.
     */
    public Object payload;
    /**
     * For kind 21 this is the SerialExecutor, whose tasks deque also serves as the lock.
     */
    public final Object target;

    /** Runs queued tasks of the serial executor until its queue is empty. */
    public void drainQueue() {
        // hasSetRunning makes the RUNNING check and claim happen only on the first pass. z records
        // whether an interrupt was cleared before any task, so the flag can be restored at the
        // end.
        boolean hasSetRunning = false;
        boolean z = false;
        try {
            while (true) {
                ArrayDeque deque = ((SerialExecutor) this.target).tasks;
                // Checking the state, polling and setting IDLE all happen under the deque's
                // monitor, so they are atomic with respect to anything else locking the same
                // deque.
                synchronized (deque) {
                    if (!hasSetRunning) {
                        SerialExecutor executor = (SerialExecutor) this.target;
                        // State 4 is RUNNING, as toString shows. If another worker has already
                        // claimed it, this one returns and leaves the queue to that worker.
                        if (executor.workerState == 4) {
                            return;
                        }
                        executor.workerRunCount += 1L;
                        executor.workerState = 4;
                        hasSetRunning = true;
                    }
                    Object objPoll = ((SerialExecutor) this.target).tasks.poll();
                    this.payload = (Runnable) objPoll;
                    // An empty queue puts the executor back to IDLE (1) while the lock is still
                    // held, then ends the run.
                    if (objPoll == null) {
                        ((SerialExecutor) this.target).workerState = 1;
                        return;
                    }
                }
                // Thread.interrupted() clears the flag, so an interrupt left by one task does not
                // carry into the next. z keeps the fact for the finally block.
                z |= Thread.interrupted();
                try {
                    ((Runnable) this.payload).run();
                } catch (RuntimeException e) {
                    // A RuntimeException from one task is logged at SEVERE and the loop moves on
                    // to the next task. An Error escapes to the kind 21 branch of run().
                    SerialExecutor.LOGGER.log(Level.SEVERE, "Exception while executing runnable " + ((Runnable) this.payload), e);
                } finally {
                    // Cleared after every task so toString reports no running task between tasks.
                    this.payload = null;
                }
            }
        } finally {
            // Restores the interrupt flag that Thread.interrupted() consumed, on every exit path
            // including an Error.
            if (z) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public DispatchRunnable(int kind, Object target, Object payload, boolean z) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 8 both use z. Kind 0 uses it to note an interrupt while waiting; kind 8 uses
        // it for whether the skill was placed.
        boolean z = false;
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                BillingOverrideCallback callback = (BillingOverrideCallback) target;
                ListenableFutureLite listenableFutureLite = (ListenableFutureLite) this.payload;
                // A FailureAccessFuture can report its failure directly. That skips get() and its
                // ExecutionException wrapping.
                if (listenableFutureLite instanceof FailureAccessFuture) {
                    Throwable failure = ((FailureAccessFuture) listenableFutureLite).tryGetFailure();
                    if (failure != null) {
                        callback.onFailure(failure);
                        break;
                    }
                }
                Object value;
                try {
                    // The future must already be done, so get() cannot block waiting for a result.
                    // If it is not done, the IllegalStateException reaches onFailure through the
                    // Throwable catch.
                    if (!listenableFutureLite.isDone()) {
                        throw new IllegalStateException(FontFamilyParser.lenientFormat("Future was expected to be done: %s", listenableFutureLite));
                    }
                    // get() is retried after an InterruptedException, with the interrupt noted in
                    // z. The flag is set again once get() returns or throws.
                    while (true) {
                        try {
                            value = listenableFutureLite.get();
                            break;
                        } catch (InterruptedException unused) {
                            z = true;
                        } catch (Throwable th) {
                            if (z) {
                                Thread.currentThread().interrupt();
                            }
                            throw th;
                        }
                    }
                    if (z) {
                        Thread.currentThread().interrupt();
                    }
                } catch (ExecutionException e) {
                    // The future's own failure is unwrapped from the ExecutionException before it
                    // reaches onFailure.
                    callback.onFailure(e.getCause());
                    break;
                } catch (Throwable th2) {
                    callback.onFailure(th2);
                    break;
                }
                Integer num = (Integer) value;
                int intValue = num.intValue();
                BillingEventLogger logger = (BillingEventLogger) callback.logger;
                // A value of 0 or below means no override, so the fallback runs. A value of 3, for
                // example, logs event 93 with operationCode and passes a result built from 3 to
                // resultConsumer.
                if (intValue <= 0) {
                    ((Runnable) callback.fallback).run();
                } else {
                    int operationCode = callback.operationCode;
                    BillingResultInfo result = BillingResultFactory.create(num, "Billing override value was set by a license tester.");
                    logger.logEvent(93, operationCode, result);
                    ((ResultConsumer) callback.resultConsumer).accept(result);
                }
                break;
            }
            case 1:
                // The bitmap is recycled instead of shown if the AvaView's low 24 flag bits
                // (mapFlags & 0xFFFFFF) no longer equal requestCode, or if the activity is
                // finishing. For example, mapFlags 0x05000007 with requestCode 7 still matches, so
                // the avatar is applied.
                if ((((AvaView) ((DispatchTask) target).payload).mapFlags & 16777215) != ((DispatchTask) target).requestCode || ((Activity) ((DispatchTask) target).extra).isFinishing()) {
                    DecodedBitmap decodedBitmap = (DecodedBitmap) this.payload;
                    Bitmap bitmap = decodedBitmap.bitmap;
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    decodedBitmap.bitmap = null;
                } else {
                    AvaView.applyAvatar((AvaView) ((DispatchTask) this.target).payload, (DecodedBitmap) this.payload);
                }
                break;
            case 2:
                // Only responseCode 0 confirms the purchase, for the string held in target.
                if (((BillingResultInfo) this.payload).responseCode == 0) {
                    UApp.instance.onPurchaseConfirmed((String) target);
                }
                break;
            // Hides the payload view (8 is View.GONE) before the reply input is opened with the
            // panel's anchor and content.
            case 3: {
                ((View) this.payload).setVisibility(8);
                OverlayPanel panel = (OverlayPanel) target;
                // the reply input quoting a comment (CommentDialogs.setupReplyInput: panel, no map, quote)
                CommentDialogs.setupReplyInput((CommentDialogs.CommentDialog) panel.anchor, null, (CommentDialogs.Comment) panel.content);
                break;
            }
            case 4: {
                // a picture loader's answer (TaskRunner 3's shape: holder reference, the game it was asked for)
                PixelImageHolder pixelImageHolder = (PixelImageHolder) ((WeakReference) ((TaskRunner) target).second).get();
                // The holder is held weakly and may have been given another game. The bitmap is
                // shown only if the holder still exists and its renderer is the very game object
                // (==) the load was for. Otherwise it is recycled to free its pixels.
                if (pixelImageHolder != null && ((BaseGame) ((TaskRunner) this.target).third) == pixelImageHolder.renderer) {
                    pixelImageHolder.imageView.setImageBitmap((Bitmap) this.payload);
                } else {
                    ((Bitmap) this.payload).recycle();
                }
                break;
            }
            case 5:
                // Reads d and sets e while holding the monitor of c, so no other thread locking c
                // runs between the check and the set. If d is true, a RetryResult is set;
                // otherwise e follows the future in payload.
                synchronized (((ConstraintTrackingWorker) target).c) {
                    if (((ConstraintTrackingWorker) this.target).d) {
                        ((ConstraintTrackingWorker) this.target).e.set(new RetryResult());
                    } else {
                        ((ConstraintTrackingWorker) this.target).e.setFuture((Result) this.payload);
                    }
                }
                break;
            case 6: {
                Logger2 logger2 = Logger2.getInstance();
                String tag = WorkDelayScheduler.TAG;
                Object workSpec = this.payload;
                // schedule takes an array, so the single WorkSpec is wrapped in a one-element
                // array after its id is logged at debug level.
                WorkSpec[] workSpecs = {(WorkSpec) workSpec};
                String workId = ((WorkSpec) workSpec).id;
                logger2.logDebug(tag, StringUtil.concat("Scheduling work ", workId));
                ((WorkDelayScheduler) target).scheduler.schedule(workSpecs);
                break;
            }
            case 7: {
                BoardController boardController = (BoardController) target;
                // Does nothing if the game was cleared before this runnable ran. resetTurnState
                // runs before removeUnit whatever the outcome.
                if (boardController.game != null) {
                    boardController.resetTurnState();
                    // A successful action ends the turn. A failed one only restarts the timer with
                    // 600.
                    // the NPC's next phase after its speech: it leaves the level (as SpeechCallback 0)
                    if (boardController.removeUnit((Actor) this.payload)) {
                        boardController.endTurn(true, true);
                    } else {
                        boardController.resetTimer(600);
                    }
                }
                break;
            }
            case 8: {
                DungameView dungameView = (DungameView) target;
                BoardController boardController2 = dungameView.controller;
                Item2 skill = (Item2) this.payload;
                // The skill is tried only when no damage is pending, the board has not ended, the
                // player's critter is not busy and it is the player's turn. On success,
                // applyDamage(player critter, 4, true, 200) follows.
                if (boardController2.pendingDamage == 0 && !boardController2.ended && !boardController2.game.playerCritter.busy && boardController2.isPlayerTurn()) {
                    z = BoardState.instance.tryPlaceSkill(skill, false);
                    if (z) {
                        boardController2.applyDamage(boardController2.game.playerCritter, 4, true, 200);
                    }
                }
                // z stays false when any guard fails, so the bar is refreshed only after a
                // successful placement.
                if (z) {
                    dungameView.refreshBarItem(skill.itemId);
                }
                break;
            }
            case 9: {
                ((AtomicBoolean) this.payload).set(false);
                // Clears the flag in payload, then tints the image with 0x80FFFFFF (-2130706433 as
                // an int) in MULTIPLY mode.
                ImageView imageView = (ImageView) this.target;
                int[] zoomLevels = GA.ZOOM_LEVELS;
                imageView.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 10: {
                GA gameActivity = (GA) target;
                PaletteColorSlot removedSlot = (PaletteColorSlot) this.payload;
                int[] zoomLevels = GA.ZOOM_LEVELS;
                // Board touch is switched off before the palette is edited.
                gameActivity.boardView.setTouchEnabled(false);
                int toolIndex = removedSlot.index;
                Grid grid = gameActivity.gameState2;
                // A color is removed only when at least two remain, so this branch never leaves
                // the palette empty. With a single color nothing at all changes.
                if (grid.colors.length >= 2) {
                    // Cells in the removed color are cleared to -1 and unmarked. Cells with a
                    // higher color index move down by one so they keep the same color. For
                    // example, when index 1 of 3 is removed, state 1 becomes -1, state 2 becomes 1
                    // and state 0 is unchanged.
                    for (int i3 = 0; i3 < grid.cells.length; i3++) {
                        CardState cardEntity = grid.cells[i3];
                        int state = cardEntity.currentState;
                        if (state == toolIndex) {
                            cardEntity.setState(-1, false, false);
                            cardEntity.marked = false;
                        } else if (state > toolIndex) {
                            cardEntity.currentState = (byte) (state - 1);
                        }
                    }
                    // Copies colors without the removed index, so [c0, c1, c2] with index 1
                    // removed gives [c0, c2].
                    int[] newColors = new int[grid.colors.length - 1];
                    for (int i5 = 0; i5 < toolIndex; i5++) {
                        newColors[i5] = grid.colors[i5];
                    }
                    for (int i6 = toolIndex + 1; i6 < grid.colors.length; i6++) {
                        newColors[i6 - 1] = grid.colors[i6];
                    }
                    grid.colors = newColors;
                    grid.refreshColors();
                    // Position of the active color, or 0 when it is not in the list
                    int i7 = 0;
                    // The search runs before the removed slot leaves candidateList, so i7 is a
                    // position in the old list.
                    while (true) {
                        if (i7 >= gameActivity.candidateList.size()) {
                            i7 = 0;
                            break;
                        }
                        if (gameActivity.activeToolIndex == ((PaletteColorSlot) gameActivity.candidateList.get(i7)).index) {
                            break;
                        }
                        i7++;
                    }
                    // colorFilters is shortened the same way as colors, so filter indexes keep
                    // matching color indexes.
                    PorterDuffColorFilter[] porterDuffColorFilterArr = new PorterDuffColorFilter[gameActivity.colorFilters.length - 1];
                    for (int i8 = 0; i8 < toolIndex; i8++) {
                        porterDuffColorFilterArr[i8] = gameActivity.colorFilters[i8];
                    }
                    for (int i9 = toolIndex + 1; i9 < gameActivity.colorFilters.length; i9++) {
                        porterDuffColorFilterArr[i9 - 1] = gameActivity.colorFilters[i9];
                    }
                    gameActivity.colorFilters = porterDuffColorFilterArr;
                    // After the slot is removed, every remaining slot with a higher index moves
                    // down by one, matching the shift applied to the cells.
                    gameActivity.candidateList.remove(removedSlot);
                    for (int i10 = 0; i10 < gameActivity.candidateList.size(); i10++) {
                        PaletteColorSlot colorSlot = (PaletteColorSlot) gameActivity.candidateList.get(i10);
                        int i11 = colorSlot.index;
                        if (i11 >= removedSlot.index) {
                            colorSlot.index = i11 - 1;
                        }
                    }
                    gameActivity.bottomBar.removeView(removedSlot.button);
                    // A position past the new end is clamped to the last slot. For example, if the
                    // active slot was at position 2 of 3, the list now holds 2, so position 1
                    // becomes active.
                    if (i7 >= gameActivity.candidateList.size()) {
                        i7 = gameActivity.candidateList.size() - 1;
                    }
                    PaletteColorSlot colorSlot2 = (PaletteColorSlot) gameActivity.candidateList.get(i7);
                    // The slot at that position becomes the active tool and its button is drawn
                    // selected.
                    gameActivity.activeToolIndex = colorSlot2.index;
                    colorSlot2.button.updateState(true, gameActivity.isPuzzleMode());
                    // The "+" button, if present, is made visible (0 is View.VISIBLE) after the
                    // removal.
                    View viewFindViewWithTag = gameActivity.bottomBar.findViewWithTag("+");
                    if (viewFindViewWithTag != null) {
                        viewFindViewWithTag.setVisibility(0);
                    }
                    gameActivity.markErrors();
                    gameActivity.pushHistory(false, true);
                    gameActivity.stopGameTimers();
                }
                break;
            }
            case 11: {
                GA gameActivity2 = (GA) target;
                // Skipped while the board view is missing or an animation runs. Otherwise the hint
                // state is loaded and the board redrawn, and blinkCount counts down without going
                // below 0.
                if (gameActivity2.boardView != null && !gameActivity2.animating) {
                    gameActivity2.loadPuzzleState((HintResult) this.payload);
                    gameActivity2.needsRedraw = true;
                    gameActivity2.onBoardChanged(false);
                    gameActivity2.boardView.refreshHud();
                    if (gameActivity2.blinkCount > 0) {
                        gameActivity2.blinkCount--;
                    }
                }
                break;
            }
            case 12: {
                GuildScreen guildScreen = (GuildScreen) target;
                // hideAll runs only if the top page still shows the payload view. A late callback
                // for a page that has already been replaced therefore does nothing.
                if (guildScreen.hasChildPage() && guildScreen.currentPageEntry().view == ((View) this.payload)) {
                    guildScreen.hideAll();
                }
                break;
            }
            // Kinds 13 and 20 both call receive, with the roles swapped. Here payload receives
            // target; in kind 20, target receives payload.
            case 13:
                ((UpdateReceiver) this.payload).receive((StateUpdate) this.target);
                break;
            case 14:
                ((MA) target).listController.setExactScrollPos((Util.Point) this.payload);
                break;
            case 15: {
                // the library row's thumbnail task (TaskRunner 3: row, game, image view)
                RowHolder rowHolder = (RowHolder) ((java.lang.ref.WeakReference) ((TaskRunner) target).second).get();
                // Same check as kind 4. The weakly held row may now show another game, so the
                // bitmap goes to the image view in fourth only if the row still exists and its
                // game is the same object; otherwise it is recycled.
                if (rowHolder != null && ((TaskRunner) this.target).third == rowHolder.game) {
                    ((android.widget.ImageView) ((TaskRunner) this.target).fourth).setImageBitmap((Bitmap) this.payload);
                } else {
                    ((Bitmap) this.payload).recycle();
                }
                break;
            }
            case 16:
                // Unlike kind 8 there are no turn or busy checks. The dungeon refreshes only when
                // placement succeeds.
                if (BoardState.instance.tryPlaceSkill((Item2) this.payload, false)) {
                    ((DungeonClickListener) this.target).dungeon.refresh(false);
                }
                break;
            // Both items get the inverse of "cross_out_numbers". The preference defaults to false,
            // so both stay enabled when it is unset.
            case 17:
                ((SeekBarItem) this.payload).enabled = !UApp.instance.getBoolean("cross_out_numbers", false);
                ((SeekBarItem) target).enabled = !UApp.instance.getBoolean("cross_out_numbers", false);
                break;
            case 18: {
                PrefsActivity prefsActivity = (PrefsActivity) target;
                // Applies the window mode to this activity's window first, then copies the
                // resulting mode into the item's enabled flag and refreshes the item.
                BaseActivity.applyWindowMode(prefsActivity.getWindow());
                SeekBarItem seekBarItem = (SeekBarItem) this.payload;
                seekBarItem.enabled = BaseActivity.isWindowModeEnabled();
                prefsActivity.refreshItem(seekBarItem);
                break;
            }
            case 19: {
                EditText editText = (EditText) this.payload;
                int inputMode = ((ProfileState) target).inputMode;
                // Input modes 1 and 4 get IME action 2 (EditorInfo.IME_ACTION_GO); every other
                // mode gets 5 (IME_ACTION_NEXT).
                editText.setImeOptions((inputMode == 1 || inputMode == 4) ? 2 : 5);
                break;
            }
            case 20:
                ((UpdateReceiver) this.target).receive((ResultUpdate) this.payload);
                break;
            case 21:
                // On an Error from drainQueue, the executor is set back to IDLE (1) under the
                // deque lock and the Error is rethrown, so the state does not stay RUNNING with no
                // worker. RuntimeExceptions from tasks never reach this point because drainQueue
                // logs them.
                try {
                    drainQueue();
                    break;
                } catch (Error e2) {
                    synchronized (((SerialExecutor) target).tasks) {
                        ((SerialExecutor) this.target).workerState = 1;
                    }
                    throw e2;
                }
            case 22: {
                TaskCounter taskCounter = (TaskCounter) target;
                // onTaskFinished runs in finally, so the counter is updated even when the task
                // throws.
                try {
                    ((Runnable) this.payload).run();
                } finally {
                    taskCounter.onTaskFinished();
                }
                break;
            }
            case 23:
                ((View) this.payload).setClickable(true);
                ((View) this.target).setClickable(true);
                break;
            case 24:
                // Loads an interstitial only while ads are enabled. The string in payload goes to
                // AdRequest.Builder, and this runnable is wrapped in a MultiTypeHolder of kind 26
                // as the load callback.
                if (((UApp) target).adsEnabled) {
                    InterstitialAd.load(new AdRequest.Builder((String) this.payload).build(), new MultiTypeHolder(26, this));
                }
                break;
            case 25:
                ((TaskHolder) this.payload).setFuture(((ForegroundUpdater) target).worker.getForegroundInfoAsync());
                break;
            case 26: {
                // Handles one connection result for the handler's API key. Nothing happens if
                // apiManager no longer has a ClientHolder for that key.
                ConnectionResult connectionResult = (ConnectionResult) this.payload;
                ClientConnectionHandler handler = (ClientConnectionHandler) target;
                ApiClient client = (ApiClient) handler.client;
                ApiManager apiManager = (ApiManager) handler.apiManager;
                ClientHolder clientHolder = (ClientHolder) apiManager.clients.get((ApiKey) handler.apiKey);
                if (clientHolder != null) {
                    if (connectionResult.g == 0) {
                        handler.connected = true;
                        // A client that requires sign-in is given its service only once an account
                        // accessor has been stored; kind 27 may store it later. Any other client
                        // connects with a null accessor and its default scopes.
                        if (client.requiresSignIn()) {
                            if (handler.connected) {
                                AccountAccessor accountAccessor = (AccountAccessor) handler.accountAccessor;
                                if (accountAccessor != null) {
                                    client.getRemoteService(accountAccessor, (Set) handler.scopes);
                                }
                            }
                        } else {
                            // A SecurityException disconnects the client and reports a new
                            // ConnectionResult with code 10 to the holder.
                            try {
                                client.getRemoteService(null, client.getDefaultScopes());
                            } catch (SecurityException e3) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e3);
                                client.disconnect("Failed to get service from broker.");
                                clientHolder.onConnectionFailed(new ConnectionResult(10, null, null), null);
                            }
                        }
                    } else {
                        clientHolder.onConnectionFailed(connectionResult, null);
                    }
                }
                break;
            }
            case 27: {
                zak signInResponse = (zak) this.payload;
                SignInHandler signInHandler = (SignInHandler) target;
                // Two results are checked in turn: the sign-in result, then the resolve-account
                // result inside it. A failure of either goes to onSignInFailed.
                ConnectionResult connectionResult2 = signInResponse.g;
                if (connectionResult2.g == 0) {
                    zav resolveResponse = signInResponse.h;
                    ScriptHelpers.checkNotNull(resolveResponse);
                    ConnectionResult connectionResult3 = resolveResponse.h;
                    if (connectionResult3.g == 0) {
                        ClientConnectionHandler connectionHandler = signInHandler.connectionHandler;
                        IBinder iBinder = resolveResponse.g;
                        AccountAccessor accountAccessor = null;
                        // A null binder leaves accountAccessor null, which takes the null-response
                        // path below. A binder in the same process returns its own interface from
                        // queryLocalInterface; any other binder is wrapped in an
                        // AccountAccessorProxy.
                        if (iBinder != null) {
                            int stubVersion = AccountAccessorStub.stubVersion;
                            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            accountAccessor = iInterfaceQueryLocalInterface instanceof AccountAccessor ? (AccountAccessor) iInterfaceQueryLocalInterface : new AccountAccessorProxy(iBinder, "com.google.android.gms.common.internal.IAccountAccessor", 2);
                        }
                        Set set = signInHandler.scopes;
                        connectionHandler.getClass();
                        if (accountAccessor == null || set == null) {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            connectionHandler.onSignInFailed(new ConnectionResult(4, null, null));
                        } else {
                            connectionHandler.accountAccessor = accountAccessor;
                            connectionHandler.scopes = set;
                            // The service is requested now only if the connection is already up.
                            // Otherwise kind 26 uses the stored accessor and scopes once it
                            // connects.
                            if (connectionHandler.connected) {
                                ((ApiClient) connectionHandler.client).getRemoteService(accountAccessor, set);
                            }
                        }
                    } else {
                        String string = String.valueOf(connectionResult3);
                        Exception exc = new Exception();
                        StringBuilder sb = new StringBuilder(string.length() + 50);
                        sb.append("Sign-in succeeded with resolve account failure: ");
                        sb.append(string);
                        Log.wtf("SignInCoordinator", sb.toString(), exc);
                        signInHandler.connectionHandler.onSignInFailed(connectionResult3);
                        signInHandler.signInClient.disconnect();
                        // signInClient is disconnected on every path. This branch disconnects it
                        // itself, then breaks before the shared call below.
                        break;
                    }
                } else {
                    signInHandler.connectionHandler.onSignInFailed(connectionResult2);
                }
                signInHandler.signInClient.disconnect();
                break;
            }
            case 28:
                // target holds the message text; 1 is Toast.LENGTH_LONG.
                Toast.makeText(((ToastHost) this.payload).context, (String) target, 1).show();
                break;
            default: {
                ServiceHost serviceHost = (ServiceHost) this.payload;
                serviceHost.checkInitialized();
                // When shouldPost is true, this same runnable is reposted to the host's scheduler
                // and nothing else happens on this pass. Otherwise scheduledTime is cleared before
                // fire(), so a repeated run does not fire a second time.
                if (ThreadPolicy.shouldPost()) {
                    serviceHost.getScheduler().post(this);
                } else {
                    PendingTask pendingTask = (PendingTask) target;
                    boolean wasScheduled = pendingTask.scheduledTime != 0L;
                    pendingTask.scheduledTime = 0L;
                    if (wasScheduled) {
                        pendingTask.fire();
                    }
                }
                break;
            }
        }
    }

    @Override // java.lang.Object
    public String toString() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            // Appends a new entry holding the callback after the holder's last entry (tracked in
            // tertiary), so the holder's text includes the callback.
            case 0:
                VariantHolder variantHolder = new VariantHolder(DispatchRunnable.class.getSimpleName());
                BillingOverrideCallback callback = (BillingOverrideCallback) target;
                ItemSheet itemSheet = new ItemSheet(26, false);
                ItemSheet lastEntry = (ItemSheet) variantHolder.tertiary;
                lastEntry.next = itemSheet;
                variantHolder.tertiary = itemSheet;
                itemSheet.value = callback;
                return variantHolder.toString();
            case 21:
                // A running task is reported first. Otherwise workerState maps to text: 1 IDLE, 2
                // QUEUING, 3 QUEUED, 4 RUNNING, and any other value "null".
                Runnable runnable = (Runnable) this.payload;
                if (runnable != null) {
                    return "SequentialExecutorWorker{running=" + runnable + "}";
                }
                int state = ((SerialExecutor) target).workerState;
                return "SequentialExecutorWorker{state="
                        + (state != 1 ? state != 2 ? state != 3 ? state != 4 ? "null" : "RUNNING" : "QUEUED" : "QUEUING" : "IDLE")
                        + "}";
            default:
                return super.toString();
        }
    }

    public DispatchRunnable(Object target, Object payload, Object extra, int kind, boolean z) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    public DispatchRunnable(Object payload, int kind, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Worker for a SerialExecutor. payload stays null until drainQueue polls a task.
     */
    public DispatchRunnable(SerialExecutor serialExecutor) {
        this.kind = 21;
        this.target = serialExecutor;
    }
}
