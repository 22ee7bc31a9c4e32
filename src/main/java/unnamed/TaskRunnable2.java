/*
 * Packs many small deferred actions into one Runnable: the type chosen at construction selects a
 * branch of run(), and target is the single object that branch casts and works on. Each type must
 * therefore be paired with a target of the matching class, or the cast throws ClassCastException.
 * Branches cover an invalidation-log refresh under the database close lock, an auto-scroll step
 * that reposts itself, adapter and dialog updates, a worker that checks constraints before
 * delegating to another worker, a batched puzzle request, hint result handling and a theme switch.
 * readInvalidatedIds serves only the type 0 branch and reads through the same target.
 */
package unnamed;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public final class TaskRunnable2  implements Runnable
{
    /**
     * Cast without a check by every branch, so its runtime class must match the branch that type
     * selects.
     */
    public final Object target;
    /**
     * Fixed for the life of the runnable, so an instance that reposts itself (type 1) repeats the
     * same branch each frame.
     */
    public final int type;

    public TaskRunnable2(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run()
    {
        // The catch rethrows whatever it receives unchanged, so exceptions reach the caller as if
        // there were no try.
        try
        {
            switch(type) {
                case 0: {
                    // Refreshes the invalidation tracker under the database close lock.
                    InvalidationTrackerOwner owner = (InvalidationTrackerOwner)target;

                    // Stays null when an early check returns or the query throws, which makes the
                    // observer step after the lock do nothing.
                    Set invalidatedIds = null;
                    Lock closeLock = owner.c.getCloseLock();

                    try
                    {
                        // The lock is released in the finally below on every path, including the
                        // three early returns inside this try.
                        closeLock.lock();
                        // Nothing is read unless owner.a() returns true.
                        if (!owner.a()) {
                            return;
                        }

                        // Atomically clears owner.d; only a run that flips it from true to false
                        // goes on, so repeated runs after one request read the log once.
                        if (!owner.d.compareAndSet(true, false)) {
                            return;
                        }

                        // The log is not read while the database is in a transaction; owner.d has
                        // already been cleared at this point.
                        if (owner.c.inTransaction()) {
                            return;
                        }

                        RoomDatabase database = owner.c;
                        // Without write-ahead logging the query runs directly; with it, the read
                        // is bracketed by connection.a() before and connection.c() in finally, and
                        // connection.h() is reached only when the read completes without throwing.
                        if (!database.mWriteAheadLoggingEnabled) {
                            invalidatedIds = readInvalidatedIds();
                        } else {
                            DatabaseConnection connection = (DatabaseConnection) database.getOpenHelper().r();
                            connection.a();
                            try {
                                invalidatedIds = readInvalidatedIds();
                                connection.h();
                            } finally {
                                connection.c();
                            }
                        }
                    } catch (IllegalStateException | SQLiteException e) {
                        // Errors from a closed database are logged and swallowed, leaving
                        // invalidatedIds null so no observers are visited.
                        Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    } finally {
                        closeLock.unlock();
                    }

                    // Runs after the close lock is released, and only when at least one id was
                    // read.
                    if (invalidatedIds != null && !invalidatedIds.isEmpty()) {
                        synchronized (owner.h) {
                            NodeIterator notifyIter = (NodeIterator) owner.h.iterator();
                            if (notifyIter.hasNext()) {
                                ((ObserverWrapper) ((Map.Entry) notifyIter.next()).getValue()).getClass();
                                throw null;
                            }
                        }
                    }

                    return;
                }
                // One frame of auto-scroll: it acts only while scroller.n is set and reposts
                // itself with postOnAnimation until the time check or scroller.e() fails, when n
                // is cleared and the loop ends.
                case 1: {
                    ScrollAnimator scroller = (ScrollAnimator) target;
                    ListViewWidget mListView = scroller.c;
                    if (scroller.n)
                    {
                        ScrollerState scrollTask = scroller.a;
                        // On the first frame after l is set, e and f are reset to the current
                        // animation time and g to -1, so the end-time test below passes until g
                        // becomes positive.
                        if(scroller.l) {
                            scroller.l = false;
                            scrollTask.e = AnimationUtils.currentAnimationTimeMillis();
                            scrollTask.g = -1L;
                            scrollTask.f = scrollTask.e;
                            scrollTask.h = 0.5F;
                        }

                        // Continues while g is zero or less (no end time) or fewer than i ms have
                        // passed since g, and scroller.e() also returns true.
                        if((scrollTask.g <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scrollTask.g + scrollTask.i)
                                && scroller.e()) {
                            // m is consumed once: the list receives a synthetic ACTION_CANCEL
                            // (action 3) at the current uptime, and the event is recycled right
                            // after.
                            if(scroller.m) {
                                scroller.m = false;
                                long now = SystemClock.uptimeMillis();
                                MotionEvent cancelEvent = MotionEvent.obtain(now, now, 3, 0.0F, 0.0F, 0);
                                mListView.onTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                            }

                            if(scrollTask.f != 0L) {
                                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                                float c = scrollTask.a(currentTime);
                                // v = 4c - 4c² is 0 at c = 0 and c = 1 and peaks at 1 when c =
                                // 0.5; for example c = 0.25 gives 1 - 0.25 = 0.75.
                                float v = 4.0F * c - 4.0F * c * c;
                                long timePassed = currentTime - scrollTask.f;
                                // f moves to now so the next frame measures only the time elapsed
                                // since this one.
                                scrollTask.f = currentTime;
                                // Elapsed ms times v times d; for example 16 ms at v = 0.75 with d
                                // = 2 gives 24, truncated to an int before scrollListBy.
                                float distance = (float)timePassed * v * scrollTask.d;
                                scroller.p.scrollListBy((int)distance);
                                mListView.postOnAnimation(this);
                            } else {
                                // An f of 0 means the start time was never set; this frame reports
                                // it and does not repost, so scrolling stops while n stays true.
                                Debug.fail("Cannot compute scroll delta before calling start()");
                            }
                        } else {
                            scroller.n = false;
                        }
                    }
                    return;
                }
                case 2: {
                    BoardState gameState = BoardState.instance;
                    SequentialExecutorWorker host = ((SequentialExecutorWorker) target);
                    GuildClickListener listener = ((GuildClickListener) host.target);
                    PetListAdapter adapter = listener.owner;

                    // Adds host.payload to the adapter's familiarGroup through the shared
                    // BoardState; only on success is the list refreshed and scrolled to the top,
                    // onUpdate run if set and the familiars hint marked shown.
                    if (gameState.tryAddMember(adapter.familiarGroup, (BuildingRef) host.payload, false, null)) {
                        ((GuildClickListener)host.target).owner.notifyDataSetChanged();
                        ((GuildClickListener)host.target).owner.listView.scrollToTopFixed();
                        if (((GuildClickListener)host.target).owner.onUpdate != null) {
                            ((GuildClickListener)host.target).owner.onUpdate.run();
                        }

                        UApp.instance.putBoolean("HINT_FAMILIARS_SHOWN", true);
                    }
                    return;
                }
                case 3: {
                    PetListAdapter adapter = ((GuildClickListener) target).owner;
                    // An empty list closes the dialog instead of refreshing it; onUpdate runs in
                    // either case.
                    if (adapter.getCount() == 0) {
                        adapter.dialog.dismiss();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    if (adapter.onUpdate != null) {
                        adapter.onUpdate.run();
                    }
                    return;
                }
                case 4: {
                    PetListAdapter adapter = ((GuildClickListener) target).owner;
                    // The dialog is always dismissed here, then onUpdate runs if one is set.
                    adapter.dialog.dismiss();

                    if (adapter.onUpdate != null) {
                        adapter.onUpdate.run();
                    }
                    return;
                }
                case 5: {
                    PetListAdapter adapter = (PetListAdapter) target;
                    // Refreshes the adapter, then runs onUpdate only when it is non-null.
                    adapter.notifyDataSetChanged();
                    if (adapter.onUpdate != null) {
                        adapter.onUpdate.run();
                    }
                    return;
                }
                case 6: {
                    GuildClickListener listener = (GuildClickListener) target;
                    listener.owner.notifyDataSetChanged();
                    return;
                }
                case 7: {
                    PurchaseManager manager = ((PurchaseManager) target);
                    // Product details are queried before purchases on the same manager.
                    manager.queryProductDetails();
                    manager.queryPurchases();
                    return;
                }
                case 8: {
                    // the comments panel (DialogHolder of the left-out copy = CommentDialogs.CommentDialog)
                    com.mimeno.jcross.CommentDialogs.CommentDialog holder = ((com.mimeno.jcross.CommentDialogs.CommentDialog) target);
                    holder.host.dismiss();
                    return;
                }
                // Delegating worker: reads a class name from input data, builds the delegate,
                // checks this work's constraints, and completes worker.e with a failure or retry
                // result or starts the delegate.
                case 9: {
                    ConstraintTrackingWorker worker = ((ConstraintTrackingWorker) target);
                    // Only a String value is used; a missing key or any other type gives null,
                    // which the empty check below treats as having no delegate.
                    String workerClassName = worker.getInputData().a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME") instanceof String ?
                            (String) worker.getInputData().a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME") : null;
                    if (!TextUtils.isEmpty(workerClassName)) {
                        worker.f = worker.getWorkerFactory().a(worker.getApplicationContext(), workerClassName, worker.b);
                        // A null delegate from the factory ends the work with a failure result.
                        if (worker.f == null) {
                            Logger2.getInstance().logDebug(ConstraintTrackingWorker.g, "No worker to delegate to.");
                            worker.e.j(new FailureResult());
                            return;
                        }

                        // The WorkSpec is looked up by this worker's id string; when none is found
                        // the work fails.
                        WorkSpec workSpec = ((WorkSpecQueries) WorkManagerImpl.b(worker.getApplicationContext()).c.workSpecDao()).k(worker.getId().toString());
                        if (workSpec == null) {
                            worker.e.j(new FailureResult());
                            return;
                        }

                        WorkConstraintsTracker constraintTracker = new WorkConstraintsTracker(worker.getApplicationContext(), worker.getTaskExecutor(), worker);
                        // The tracker is given only this one spec and then asked about this id;
                        // unmet constraints produce a retry rather than a failure.
                        constraintTracker.b(Collections.singletonList(workSpec));
                        if (!constraintTracker.a(worker.getId().toString())) {
                            Logger2.getInstance().logDebug(ConstraintTrackingWorker.g, TextJoin.concat("Constraints not met for delegate ", workerClassName, ". Requesting retry."));
                            worker.e.j(new RetryResult());
                            return;
                        }

                        Logger2.getInstance().logDebug(ConstraintTrackingWorker.g, StringUtil.concat("Constraints met for delegate ", workerClassName));

                        try {
                            ResultFuture future = worker.f.startWork();
                            // A DispatchRunnable built from the worker and the delegate's future
                            // is registered on that future, to run on the background executor.
                            future.a(new DispatchRunnable(5, worker, future, false), worker.getBackgroundExecutor());
                        } catch (Throwable throwable) {
                            Logger2.getInstance().logDebug(ConstraintTrackingWorker.g, TextJoin.concat("Delegated worker ", workerClassName, " threw exception in startWork."), throwable);
                            // When startWork throws, worker.d is read under the worker.c monitor:
                            // set gives a retry, clear gives a failure.
                            synchronized (worker.c) {
                                if(worker.d) {
                                    Logger2.getInstance().logDebug(ConstraintTrackingWorker.g, "Constraints were unmet, Retrying.");
                                    worker.e.j(new RetryResult());
                                } else {
                                    worker.e.j(new FailureResult());
                                }
                            }
                        }
                    } else {
                        // An empty or missing class name is logged at error level, not debug, and
                        // fails the work.
                        Logger2.getInstance().logError(ConstraintTrackingWorker.g, "No worker to delegate to.");
                        worker.e.j(new FailureResult());
                    }
                    return;
                }
                case 10: {
                    DismissHolder holder = ((DismissHolder) target);
                    // onDismiss receives null, so the listener must not depend on its dialog
                    // argument.
                    holder.dismissListener.onDismiss(null);
                    return;
                }
                case 11: {
                    ListViewWidget view = ((ListViewWidget) target);
                    // view.l is cleared first so drawableStateChanged() runs with it already null.
                    view.l = null;
                    view.drawableStateChanged();
                    return;
                }
                case 12: {
                    BoardController controller = ((BoardController) target);
                    // The board view may be absent; invalidate is skipped when it is null.
                    if (controller.view != null)
                        controller.view.invalidate();

                    return;
                }
                case 13: {
                    SelectionActions actions = ((SelectionActions) target);
                    ArrayList puzzles = actions.selection;
                    // Acts only while a request is pending and no task is stored; pending is
                    // cleared at the end even when nothing is sent.
                    if (actions.pending && actions.task == null) {
                        // The selection is emptied and priority set to 9 before listeners run, so
                        // anything requested below is what the updateAvatar calls put back into
                        // the list.
                        puzzles.clear();
                        actions.priority = 9;

                        for (ActionModeListener listener : (Set<ActionModeListener>) actions.listeners.keySet()) {
                            listener.updateAvatar(actions, true, false, null);
                        }

                        // task is checked again since a listener may have set it during
                        // updateAvatar.
                        if (actions.task == null && !puzzles.isEmpty()) {
                            // Drop puzzles that no longer need to be requested.
                            int i = 0;
                            // i advances only when nothing is removed, so the element shifted into
                            // slot i after a removal is still checked.
                            while (i < puzzles.size()) {
                                LibraryPuzzle p = (LibraryPuzzle) puzzles.get(i);
                                if (p.isStored()) {
                                    puzzles.remove(i);
                                } else {
                                    i++;
                                }
                            }

                            if (!puzzles.isEmpty()) {
                                // Two or more puzzles use the batch endpoint with an ids field;
                                // exactly one uses the single endpoint with its id as the path.
                                boolean isMass = puzzles.size() > 1;
                                ArrayList<LibraryPuzzle> nativePuzzles = new ArrayList();
                                ServerConfig service = isMass ? UApp.puzzleBatchEndpoint : UApp.puzzleEndpoint;
                                String path = null;
                                ArrayList fields = null;
                                int count;
                                LibraryPuzzle p;
                                if (isMass) {
                                    fields = new ArrayList();
                                    path = "";
                                    // At most 25 ids are joined with underscores; for example ids
                                    // 7, 12 and 40 give "7_12_40". Puzzles past the 25th are left
                                    // out of nativePuzzles and of the request.
                                    for (count = 0; count < puzzles.size() && count < 25; ++count) {
                                        p = (LibraryPuzzle) puzzles.get(count);
                                        if (count > 0) {
                                            path = path + "_";
                                        }

                                        path = path + p.id;
                                        nativePuzzles.add(p);
                                    }

                                    MathUtil2.addParam("ids", path, fields);
                                    // count is reused for the priority; a pr field is added only
                                    // when it is positive, which holds for the 9 set above unless
                                    // a listener changed it.
                                    count = actions.priority;
                                    if (count > 0) {
                                        fields.add(new FormField("pr", String.valueOf(count)));
                                    }

                                    // The batch request sends a null path, so the ids travel only
                                    // in fields.
                                    path = null;
                                } else {
                                    p = (LibraryPuzzle) puzzles.get(0);
                                    path = String.valueOf(p.id);
                                    nativePuzzles.add(p);
                                }

                                // The callback receives isMass and exactly the puzzles placed in
                                // this request.
                                SelectionCallback callback = new SelectionCallback(actions, isMass, nativePuzzles);
                                NetTask task = new NetTask(service, path, fields, null, null, callback);
                                task.start();
                                // Keeping the task makes later runs skip sending while it is
                                // stored.
                                actions.task = task;
                            }
                        }

                        actions.pending = false;
                    }
                    return;
                }
                case 14: {
                    ScriptHolder holder = ((ScriptHolder) target);
                    holder.resolveConstant();
                    throw null;
                }
                case 15: {
                    ClickHandler5 handler = (ClickHandler5) target;
                    // needsRefresh is set, never cleared, here and only when the loot reward was
                    // claimed; the HUD is updated either way.
                    if (((GuildLootDialog)handler.lootDialog).rewardClaimed) {
                        MA.needsRefresh = true;
                    }

                    ((GA)((DialogDismissListener)handler.dismissListener).owner.game).updateHud();
                    return;
                }
                case 16: {
                    ViewSwitchListener switchListener = (ViewSwitchListener)target;
                    ((Dialog)switchListener.dialog).dismiss();
                    return;
                }
                case 17: {
                    Bitmap bmp = (Bitmap)target;
                    // After recycle the bitmap's pixels are released, so target must not be drawn
                    // again.
                    bmp.recycle();
                    return;
                }
                case 18: {
                    GameClickListener listener = ((GameClickListener) target);
                    // Sets the in-memory flag, stores EXTRA_HINTS through setFlag with 30, writes
                    // both timestamps and commits them together.
                    UApp.instance.extraHintsActive = true;
                    UApp.instance.setFlag("EXTRA_HINTS", true, 30);
                    UApp.instance.putLong("EXTRA_HINTS_TIME", System.currentTimeMillis());
                    UApp.instance.putLong("ANY_REWARD_TIME", System.currentTimeMillis());
                    UApp.instance.commit();
                    GA gameActivity = listener.game;
                    // With a board shown the reward runnable runs now if the activity is resumed,
                    // otherwise it is kept in pendingAction, replacing any earlier one.
                    if (gameActivity.boardView != null) {
                        gameActivity.updateHintButtons();
                        if (gameActivity.resumed) {
                            gameActivity.hintRewardRunnable.run();
                        } else {
                            gameActivity.pendingAction = gameActivity.hintRewardRunnable;
                        }
                    }

                    // The event is logged even when no board view exists.
                    UApp.instance.logEvent("reward_ad_hints");
                    return;
                }
                case 19: {
                    GameClickListener listener = (GameClickListener)target;
                    listener.game.updateHud();
                    return;
                }
                case 20: {
                    // the solver thread that finished (SolverThread: task, game, quiet, callback)
                    SolverThread update = ((SolverThread) target);
                    HintFinder hint = (HintFinder)update.task;
                    GA gameActivity = (GA)update.game;
                    int i;
                    PuzzleInfo pInfo;
                    // Everything is skipped when the board view is gone, including the result
                    // callback.
                    if (gameActivity.boardView != null) {
                        // The pending hide-toolbar callback is removed, and a hint dialog's
                        // dismiss listener is detached before dismissing it, so that listener does
                        // not run here.
                        gameActivity.getUiHandler().removeCallbacks(gameActivity.hideToolbarTask);
                        if (gameActivity.hintDialog != null) {
                            gameActivity.hintDialog.setOnDismissListener(null);
                            gameActivity.hintDialog.dismiss();
                            gameActivity.hintDialog = null;
                        }

                        // Map the hint result to the mode passed on to the grid.
                        i = 1;
                        int result;
                        if (hint.resultType != -3) {
                            if (hint.resultType == 2) {
                                i = 2;
                            } else if (hint.resultType == 1) {
                                switch(hint.resultDetail) {
                                    case 0 -> i = 1;
                                    case 1 -> i = 3;
                                    case 2 -> i = 4;
                                    case 3 -> i = 5;
                                    case 4 -> i = 6;
                                    case 5 -> i = 7;
                                }
                            }
                        } else {
                            i = 0;
                        }

                        pInfo = new PuzzleInfo();
                        result = Grid.analyze(gameActivity.gameState2, i, pInfo);
                        // Only the low four bits of flags are replaced, since -16 masks out bits 0
                        // to 3; for example flags 0x35 and result 0x2A give 0x30 | 0xA = 0x3A.
                        gameActivity.gameState.flags = gameActivity.gameState.flags & -16 | result & 15;
                        if (hint.resultType != -3) {
                            // historyIndex is copied into cellPadding for every result type except
                            // -3.
                            gameActivity.cellPadding = gameActivity.historyIndex;
                        }

                        // A quiet update skips refreshing state and board, but the result is still
                        // reported.
                        if (!update.quiet) {
                            gameActivity.gameState2.refreshState();
                            gameActivity.boardView.refreshBoard();
                        }

                        update.callback.showSolveResult(hint, result, pInfo);
                    }
                    return;
                }
                case 21: {
                    CrosswordView view = ((CrosswordView) target);
                    view.invalidate();
                    return;
                }
                case 22: {
                    ThemeDialog dialog = ((ThemeDialog) target);
                    GA gameActivity = dialog.activity;
                    // Acts only when the dialog is not dismissed and a toggle is pending;
                    // togglePending is cleared at the end, so a second post of the same toggle
                    // does nothing.
                    if(dialog.dismissed || !dialog.togglePending) return;
                    // XOR with true flips nightMode.
                    gameActivity.nightMode ^= true;
                    ThemeDialog.setEnabledRecursive((ViewGroup)dialog.rootView.findViewById(R.id.disableHolder), true);
                    BoardTheme oldState = gameActivity.boardState;
                    // Night mode selects nightTheme and day mode backupBoard; oldState keeps the
                    // previous theme so its values can be copied across.
                    gameActivity.boardState = gameActivity.nightMode ? gameActivity.nightTheme : gameActivity.backupBoard;
                    // The board snapshot values and the cross-number type carry over, so switching keeps the current view.
                    gameActivity.boardState.viewHeight = oldState.viewHeight;
                    gameActivity.boardState.dpi = oldState.dpi;
                    gameActivity.boardState.mode = oldState.mode;
                    dialog.updateViews(true);
                    dialog.togglePending = false;
                    return;
                }
                case 23: {
                    ResponseHandler handler = ((ResponseHandler) target);
                    ((BoardState)handler.target).ensureTimerStarted();
                    return;
                }
                case 24: {
                    GuildHolder holder = ((GuildHolder) target);
                    TextView text = holder.screen.rootView.findViewById(R.id.txtSkillsList);
                    // The reward text is rebuilt from the shared boosters before the inventory
                    // list is refreshed.
                    GuildScreen.fillRewardList(holder.screen.activity, BoardState.instance.boosters, text);
                    holder.screen.inventoryAdapter.notifyDataSetChanged();
                    return;
                }
                case 25: {
                    GuildHolder holder = ((GuildHolder) target);
                    // Leaving is applied, updated and logged only when the player is currently
                    // joined; the dialog closes in either case.
                    if (BoardState.instance.joined) {
                        BoardState.instance.joined = false;
                        BoardState.instance.runUpdate();
                        UApp.instance.logEvent("gu_leave");
                    }

                    holder.screen.dialog.dismiss();
                    return;
                }
                case 26: {
                    GuildHolder holder = ((GuildHolder) target);
                    GuildScreen screen = holder.screen;
                    if (screen.dialog != null) {
                        // The stored collapse setting defaults to true when unset.
                        boolean collapsed = UApp.instance.getBoolean("GU_COLLAPSE_SHORTCUTS", true);
                        // Both views have their animations cleared, then one is hidden (8 is
                        // View.GONE): the scroll when collapsed, the holder otherwise.
                        screen.shortcutsHolder.clearAnimation();
                        screen.shortcutsScroll.clearAnimation();
                        if (collapsed) {
                            screen.shortcutsScroll.setVisibility(8);
                        } else {
                            screen.shortcutsHolder.setVisibility(8);
                        }
                    }

                    return;
                }
                case 27: {
                    GuildHolder holder = ((GuildHolder) target);
                    holder.screen.toggleMosaic();
                    return;
                }
                case 28: {
                    ToggleHolder holder = (ToggleHolder) target;
                    ListViewWidget lv = holder.c;
                    lv.P(!holder.b);
                    return;
                }
                case 29:
                // Type 29 and every unlisted type, negatives included, end up here.
                default: {
                    RowHolder holder = (RowHolder) target;
                    Quest quest = (Quest)holder.quest;
                    if (quest.status == 1) {
                        // For a quest with status 1, bit 4 (16) is cleared and bit 7 set, since
                        // -128 is 0x80 as a byte; for example flags 0x13 become 0x83.
                        quest.flags = (byte)(quest.flags & -17 | -128);
                    }

                    // Remove the row and clear the top margin of the new first child.
                    ViewGroup container = holder.container;
                    ViewGroup row = holder.row;
                    int index = container.indexOfChild(row);
                    // -1 means the row is no longer in the container, so a repeated run leaves the
                    // container alone.
                    if (index != -1) {
                        container.removeView(row);
                        // Only when the first child was removed does the new first child lose its
                        // top margin; its layout params must be MarginLayoutParams or the cast
                        // throws.
                        if (index == 0 && container.getChildCount() > 0) {
                            View next = container.getChildAt(0);
                            ((ViewGroup.MarginLayoutParams)next.getLayoutParams()).topMargin = 0;
                            next.requestLayout();
                        }
                    }

                    // The shared state is marked unsaved even when the row was not found.
                    BoardState.instance.unsaved = true;
                    return;
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Collects the first column of every modification-log row with invalidated = 1 as Integers;
     * the cursor is closed in finally even if reading throws, and target.f.h() is called only when
     * at least one id was found. The type 0 branch calls this while holding the close lock.
     */
    public HashSet readInvalidatedIds() {
        HashSet invalidated = new HashSet();
        Cursor cursor = ((InvalidationTrackerOwner)target).c.query(new o81(17, "SELECT * FROM room_table_modification_log WHERE invalidated = 1;", null, false));

        try {
            while (cursor.moveToNext()) {
                invalidated.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        if(!invalidated.isEmpty()) {
            ((InvalidationTrackerOwner)target).f.h();
        }

        return invalidated;
    }
}
