/*
 * A single Runnable that stands for many small posted tasks. It picks its job from the kind number
 * given at construction and applies it to a target and payload whose types depend on that kind.
 * Kind 19 drains a SequentialQueue one task at a time, kind 20 chains a SerialExecutor, and kind
 * 12 runs a LimitedTaskQueue in batches. The other kinds deliver results to callbacks, ad and
 * billing listeners, menus, dialogs, WorkManager foreground updates and Play Services resolution
 * flows. The constructors only store fields; nothing happens until run is called by whatever
 * handler or executor received the object.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.work.ListenableWorker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMosaicView;
import com.mimeno.jcross.g.Pages;


import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

public final class SequentialExecutorWorker implements Runnable {
    /**
     * Selects the branch taken in run and toString; it is fixed at construction, so one instance
     * always does the same job.
     */
    public final int kind;
    /**
     * The object the task acts on; its type follows from kind and is cast without checks, so a
     * target that does not match its kind throws ClassCastException when run.
     */
    public final Object target;
    /**
     * Not final because kinds 12 and 19 overwrite it with the runnable currently being executed,
     * and kind 19's toString reads it to report that runnable.
     */
    public Object payload;

    /**
     * The boolean argument is not stored; apart from it, this overload differs from the next one
     * only in parameter order.
     */
    public SequentialExecutorWorker(int kind, Object target, Object payload, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // Runs queued tasks until the queue is empty, keeping the thread's interrupt status.
    public void drainQueue() {
        // Becomes 1 once this call has marked the queue RUNNING, so the claim and the runCount
        // increment happen only on the first pass through the loop.
        int claimed = 0;
        // Collects whether the thread was interrupted at any point between tasks; the flag is
        // cleared before each task and restored on every way out of this method.
        boolean interrupted = false;
        try {
            while (true) {
                ArrayDeque queue = ((SequentialQueue) target).queue;
                haveTask:
                {
                    Throwable failure;
                    failed:
                    {
                        drained:
                        {
                            alreadyRunning:
                            {
                                // Claiming, polling and going IDLE all happen under the queue's
                                // monitor, so any other thread locking the same queue sees a state
                                // that matches whether tasks remain.
                                synchronized (queue) {
                                    if (claimed == 0) {
                                        SequentialQueue worker = (SequentialQueue) target;
                                        // State 4 prints as RUNNING in toString; if another worker
                                        // already holds the queue, this call leaves without
                                        // running anything and without touching runCount.
                                        if (worker.state == 4) {
                                            break alreadyRunning;
                                        }
                                        // runCount rises once per successful claim, not once per
                                        // task, so draining five queued tasks in one call adds 1.
                                        worker.runCount += 1L;
                                        worker.state = 4;
                                        claimed = 1;
                                    }
                                    // The polled task is kept in payload; an empty queue sets
                                    // state 1 (IDLE) before the lock is released.
                                    if ((payload = (Runnable) ((SequentialQueue) target).queue.poll()) == null) {
                                        ((SequentialQueue) target).state = 1;
                                        break drained;
                                    }
                                    break haveTask;
                                }
                            }
                            // Leaving early: if an interrupt was collected, break out of the loop
                            // so the thread is re-interrupted at the end, otherwise return
                            // directly.
                            try {
                                if (interrupted) {
                                    break;
                                }
                                return;
                            } catch (Throwable e1) {
                                failure = e1;
                                break failed;
                            }
                        }
                        try {
                            if (interrupted) {
                                break;
                            }
                            return;
                        } catch (Throwable e1) {
                            failure = e1;
                        }
                    }
                    while (true) {
                        try {
                            queue.getClass();
                            throw new IllegalMonitorStateException();
                        } catch (Throwable e1) {
                            failure = e1;
                        }
                    }
                }
                // Thread.interrupted clears the flag, so an interrupt left behind by one task does
                // not reach the next; the combined value is restored when the loop ends.
                interrupted |= Thread.interrupted();
                // The task runs outside the lock, so it may enqueue more work into the same queue,
                // which this loop then picks up on its next pass.
                try {
                    ((Runnable) payload).run();
                } catch (RuntimeException e) {
                    // Only RuntimeExceptions are logged and skipped so draining goes on with the
                    // next task; Errors and other throwables leave through the outer catch.
                    SequentialQueue.logger.log(Level.SEVERE, "Exception while executing runnable " + (Runnable) payload, e);
                } finally {
                    // Cleared even when the task throws, so toString reports the queue state
                    // rather than a finished task.
                    payload = null;
                }
            }
        } catch (Throwable e) {
            // Any interrupt collected so far is restored before rethrowing, so the caller still
            // sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            throw e;
        }
        // Reached only through the breaks taken when an interrupt was collected.
        Thread.currentThread().interrupt();
    }

    // Each kind is a separate posted task working on target and payload.
    @Override
    public final void run() {
        int kind = this.kind;
        // Flag value handed to registerReceiver on API 33 and above in kind 26.
        int receiverFlag = 2;
        // Stays null in kind 7 when the item id is 270, in which case the beast list opens without
        // a pet.
        BuildingRef buildingRef = null;
        // In kind 8 this becomes 0 when the current mosaic has no progress.
        int flag = 1;
        // Loop counter shared by kinds 5 and 12.
        int index = 0;
        switch (kind) {
            case 0: {
                ResultCallback callback = (ResultCallback) target;
                Future future = (Future) payload;
                // A FailureAwareFuture is asked for its failure first, so a known exception
                // reaches onFailure without calling get.
                if (future instanceof FailureAwareFuture) {
                    Throwable e = ((FailureAwareFuture) future).tryGetFailure();
                    if (e != null) {
                        callback.onFailure(e);
                        return;
                    }
                }
                Object result;
                obtained:
                {
                    Throwable e;
                    try {
                        // getUninterruptibly blocks until the future completes and does not react
                        // to interrupts.
                        result = CommonUtils.getUninterruptibly(future);
                        break obtained;
                    } catch (ExecutionException e1) {
                        // The ExecutionException wrapper is dropped so the callback receives the
                        // task's own exception.
                        callback.onFailure(e1.getCause());
                        return;
                    } catch (RuntimeException e1) {
                        e = e1;
                    } catch (Error e1) {
                        e = e1;
                    }
                    // RuntimeExceptions and Errors thrown while getting the result go to onFailure
                    // unchanged.
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(result);
                return;
            }
            case 1: {
                // Opens an overflow popup whose opening was posted for later.
                OverflowMenuPopup popup = (OverflowMenuPopup) payload;
                OverflowMenuPresenter holder = (OverflowMenuPresenter) target;
                MenuModel menu = holder.menu;
                if (menu != null) {
                    MultiTypeHolder menuCallback = menu.callback;
                    if (menuCallback != null) {
                        ToolbarMenuListener listener = ((ActionMenuView) menuCallback.target).t;
                        if (listener != null) {
                            Toolbar toolbar = (Toolbar) listener.target;
                            OverflowMenuPresenter toolbarPresenter = toolbar.a.s;
                            MenuPopup toolbarPopup;
                            // The toolbar's menu providers refresh the menu only while the
                            // toolbar's own overflow popup is not showing, so an open popup is not
                            // rebuilt under the user.
                            if (toolbarPresenter == null || (toolbarPopup = toolbarPresenter.overflowPopup) == null || !toolbarPopup.isShowing()) {
                                // The list is a CopyOnWriteArrayList, so the loop walks a snapshot
                                // and is not disturbed if refreshMenu adds or removes providers.
                                for (MenuItemProvider provider : (CopyOnWriteArrayList<MenuItemProvider>) toolbar.G.b) {
                                    ((MenuProviderEntry) provider).host.refreshMenu();
                                }
                            }
                        }
                    }
                }
                View menuView = holder.menuView;
                // The popup is shown only when the menu view is attached to a window, which a null
                // window token rules out.
                if (menuView != null && menuView.getWindowToken() != null) {
                    if (!popup.isShowing()) {
                        // Without an anchor view the popup is not shown and overflowPopup is left
                        // unchanged.
                        if (popup.anchorView != null) {
                            popup.showPopup(0, 0, false, false);
                            holder.overflowPopup = popup;
                        }
                    } else {
                        holder.overflowPopup = popup;
                    }
                }
                // Cleared in every case, including when nothing was shown, so no open request
                // counts as pending afterwards.
                holder.postedOpenRunnable = null;
                return;
            }
            case 2: {
                // The message is the bold formatted title, a blank line and the info text; the
                // yes/no answer is handled by a TaskRunnable2 holding this worker.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                PetListAdapter adapter = ((GuildClickListener) target).owner;
                SpanTextUtils.appendBoldText(builder, UApp.formatLabel(adapter.context.getString(R.string.assign_familiar), false));
                builder.append("\n\n");
                builder.append(adapter.context.getString(R.string.assign_familiar_info));
                GuildScreen.showYesNoDialog(adapter.context, builder, R.drawable.ic_link_familiar, true, new TaskRunnable2(2, this));
                return;
            }
            case 3: {
                // Hands a loaded Typeface to the font callback stored in the holder.
                MultiTypeHolder holder = (MultiTypeHolder) payload;
                Typeface typeface = (Typeface) target;
                ((FontCallback) holder.target).onTypefaceReady(typeface);
                return;
            }
            case 4: {
                // the highlight of a comment scrolled to (CommentDialogs)
                CommentDialogs.CommentAdapter adapter = ((CommentDialogs.CommentDialog) payload).adapter;
                // notifyDataSetChanged rebinds every row, so the comment that was highlighted
                // before loses its highlight too.
                adapter.highlighted = (CommentDialogs.Comment) target;
                adapter.notifyDataSetChanged();
                return;
            }
            case 5: {
                ArrayList list = (ArrayList) payload;
                // The size is read once, so observers appended to the list during notification are
                // not visited in this pass.
                int size = list.size();
                while (index < size) {
                    Object item = list.get(index);
                    index++;
                    ValueObserver observer = (ValueObserver) item;
                    // currentValue is set before notifyChanged, so each observer already holds the
                    // new value when it is notified.
                    Object value = observer.currentValue = ((ValueSource) target).value;
                    observer.notifyChanged(observer.tag, value);
                }
                return;
            }
            // Forwards the Bundle to the message-channel callback wrapped by the target.
            case 6:
                ((ChannelCallbackWrapper) target).callback.onMessageChannelReady((Bundle) payload);
                return;
            case 7: {
                DungameView view = (DungameView) target;
                int itemId = ((Item2) payload).itemId;
                // An item id of 270 opens the beast list with no pet; any other id picks the
                // graveyard entry at index itemId - 225, so id 227 selects index 2.
                if (itemId != 270) {
                    // the guild's nursery pets (BuildingRef), by the item's slot
                    ArrayList list = BoardState.instance.graveyard;
                    itemId -= 225;
                    // Ids that map outside the list make ArrayList.get throw
                    // IndexOutOfBoundsException.
                    buildingRef = (BuildingRef) list.get(itemId);
                }
                BestiaryDialogs.showBeastListDialog((CloudSyncActivity) view.activity, view.guildScreen, null, null, buildingRef, view.hideRunnable);
                return;
            }
            case 8: {
                GA activity = (GA) target;
                if (activity.boardView != null) {
                    // A finishing activity skips saving the started-puzzle preferences but still
                    // runs the mosaic preload check below.
                    if (!activity.finishing) {
                        UApp app = UApp.instance;
                        app.puzzleStarted = true;
                        app.putString("started_puzzle", (String) payload);
                        // The path key is written only for a non-empty puzzle name, so an older
                        // stored path stays otherwise.
                        if (!CommonUtils.isNullOrEmpty(activity.puzzleName)) {
                            UApp.instance.putString("started_puzzle_path", activity.puzzleName);
                        }
                        UApp.instance.savePrefs();
                    }
                    Game2 game = Game2.instance;
                    if (game.joined) {
                        // With no progress on the current mosaic, the one to prepare is
                        // mosaicsDone itself; with progress it is the one after it.
                        if (game.mosaicProgress <= 0) {
                            flag = 0;
                        }
                        int nextIndex = game.mosaicsDone;
                        if (flag != 0) {
                            nextIndex++;
                        }
                        // The index must lie inside MOSAICS and resolve to a mosaic, so nothing is
                        // preloaded beyond the last one.
                        if (nextIndex < Game2.MOSAICS.length && Game2.getMosaic(nextIndex, false) != null) {
                            if (flag != 0) {
                                MosaicInfo current = Game2.getMosaic(game.mosaicsDone, false);
                                // With progress, preloading waits until at most 20 cells remain:
                                // for a 10x10 mosaic, progress 79 returns here and 80 goes on.
                                if (game.mosaicProgress < current.width * current.height - 20) {
                                    return;
                                }
                            }
                            // Only uncached icons are requested; the BuildingIcons singleton is
                            // created on first use with an empty entry list and cache.
                            if (!BuildingIcons.isCached(nextIndex)) {
                                int noFlag = GuildMosaicView.NO_FLAG;
                                BuildingIcons icons = BuildingIcons.instance;
                                if (icons == null) {
                                    icons = new BuildingIcons(21, false);
                                    icons.entries = new ArrayList<>();
                                    icons.cache = new WeakHashMap<>();
                                    BuildingIcons.instance = icons;
                                }
                                icons.requestIcon(nextIndex, null, false);
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                BoardAnimator animator = ((GA) target).boardView;
                // Without a board view or overlay nothing happens and the slot's pendingRefresh
                // stays true.
                if (animator != null && animator.overlay != null) {
                    ((CellSlot) payload).pendingRefresh = false;
                    animator.refreshHandles();
                }
                return;
            }
            // Scrolls the board so the given rectangle is visible, passing false as the second
            // argument.
            case 10:
                ((BoardAnimator) target).scrollIntoView((Rect) payload, false);
                return;
            case 11: {
                GuildScreen screen = ((GuildScreen.ItemTipListener) target).screen;
                // The deposit dialog opens only when the screen allows the click.
                if (screen.isClickAllowed(screen, true)) {
                    screen.showDepositDialog(((ItemEntry) payload).id);
                }
                return;
            }
            case 12: {
                LimitedTaskQueue target = (LimitedTaskQueue) this.target;
                TaskDispatcher dispatcher = target.dispatcher;
                // Tasks run inline one after another; an exception goes to the coroutine exception
                // handler instead of ending the batch. After 16 tasks the loop continues only
                // while the dispatcher reports no dispatch is needed.
                do {
                    try {
                        ((Runnable) payload).run();
                    } catch (Throwable e) {
                        AppHelpers.handleCoroutineException(EmptyContext.INSTANCE, e);
                    }
                    // A null next task means the queue has nothing more, and this worker ends.
                    Runnable runnable = target.nextTask();
                    if (runnable == null) {
                        return;
                    }
                    payload = runnable;
                } while (++index < 16 || !dispatcher.isDispatchNeeded(target));
                // This worker is dispatched again with payload already holding the next task, so
                // the re-dispatched run resumes there and other work gets a turn.
                dispatcher.dispatch(target, this);
                return;
            }
            case 13: {
                // The row is held weakly; the bitmap is shown only if the row still exists and
                // still shows the same game. Otherwise the bitmap is recycled to free its pixels.
                RowHolder row = (RowHolder) ((WeakReference) ((TaskRunner) target).second).get();
                if (row != null && (BaseGame) ((TaskRunner) target).third == row.game) {
                    ((PixelImageView) ((TaskRunner) target).fourth).setImageBitmap((Bitmap) payload);
                } else {
                    ((Bitmap) payload).recycle();
                }
                return;
            }
            // Delivers the load request to its target with LoadSource.DEFAULT.
            case 14:
                ((LoaderRequest) payload).deliver((LoadTarget) target, LoadSource.DEFAULT);
                return;
            case 15: {
                Game2 game = Game2.instance;
                Inventory grid = game.inventory;
                Bonus bonus = (Bonus) payload;
                int itemId = bonus.itemId;
                // Grants the rewarded-ad bonus to the guild inventory; dataOffsetB is then
                // incremented before the game is marked changed and updated.
                grid.add(itemId, bonus.amount);
                game.dataOffsetB++;
                game.markChanged(false);
                game.runUpdate();
                // Two clocks are stored: elapsedRealtime counts from boot and ignores wall-clock
                // changes, while currentTimeMillis is wall-clock time.
                UApp.instance.putLong("GUILD_MONETIZE_TIME", SystemClock.elapsedRealtime());
                UApp.instance.putLong("GUILD_REWARD_TIME", System.currentTimeMillis());
                Pages.PageBourse bourse = (Pages.PageBourse) ((ActionClickListener6) target).target;
                // A closed exchange page is not refreshed, but the bonus and the analytics event
                // below still happen.
                if (!bourse.isClosed()) {
                    bourse.updateOffers(false, true, true, true);
                    bourse.inventoryAdapter.notifyDataSetChanged();
                    GuildScreen screen = bourse.screen;
                    if (screen != null && screen.activity != null) {
                        SwitchRunnable refresh = new SwitchRunnable(24, this);
                        // The refresh runs at once when the activity is resumed; otherwise it is
                        // kept as the screen's pendingRunnable, replacing any earlier one.
                        if (bourse.activity.resumed) {
                            refresh.run();
                        } else {
                            screen.pendingRunnable = refresh;
                        }
                    }
                }
                UApp.instance.trackEvent("reward_ad_guild_" + itemId);
                return;
            }
            case 16: {
                SeekBarItem item = (SeekBarItem) payload;
                // The preference counts as false when it was never set.
                item.enabled = UApp.instance.getBoolean("highlight_intersection", false);
                ((PrefsActivity) target).refreshItem(item);
                return;
            }
            case 17: {
                Context context = (PrefsActivity) target;
                // Shows the preview-type dialog with baseHolder hidden (8 is View.GONE) and theme
                // buttons bound to an ItemSheet that holds this worker and the dialog.
                View view = ((LayoutInflater) context.getSystemService("layout_inflater"))
                        .inflate(R.layout.dlg_preview_type, null);
                BaseActivity.enableSoundFxReqByPref(view);
                Dialog dialog = new Dialog(context);
                CustomDialog.setupDialog(dialog, true, true);
                dialog.setContentView(view);
                view.findViewById(R.id.baseHolder).setVisibility(8);
                MA.bindThemeButtons(view, new ItemSheet(this, 6, dialog));
                dialog.show();
                return;
            }
            // Passes target to the consumer held in payload.
            case 18:
                ((CallbackConsumer) payload).accept(target);
                return;
            case 19: {
                try {
                    // On an Error the queue is set back to IDLE under its lock before rethrowing,
                    // so it does not stay marked RUNNING with no worker draining it.
                    drainQueue();
                } catch (Error e) {
                    synchronized (((SequentialQueue) target).queue) {
                        ((SequentialQueue) target).state = 1;
                    }
                    throw e;
                }
                return;
            }
            case 20: {
                SerialExecutor executor = (SerialExecutor) payload;
                // scheduleNext sits in finally, so the next serial task starts even when this one
                // throws.
                try {
                    ((Runnable) target).run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            }
            case 21: {
                // Loading flags are cleared and any loading dialog dismissed before the loaded
                // rewarded ad is stored.
                UApp app = ((RewardedLoadListener) target).app;
                app.rewardedLoading = false;
                app.rewardedPending = false;
                DialogInterface dialogInterface = app.loadingDialog;
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                    app.loadingDialog = null;
                }
                app.rewardedAd = (RewardedAd) payload;
                // The ad is shown at once only if a reward callback is waiting and its activity is
                // in the foreground; otherwise activity and callback are dropped while the ad
                // stays stored.
                if (app.rewardCallback != null) {
                    BaseActivity activity = app.rewardActivity;
                    if (activity != null && activity.inForeground) {
                        app.showRewardedAd();
                        return;
                    }
                }
                app.rewardActivity = null;
                app.rewardCallback = null;
                return;
            }
            case 22: {
                UApp app = (UApp) ((DispatchRunnable) ((MultiTypeHolder) target).target).target;
                // An interstitial that arrives when loading is no longer flagged is discarded
                // rather than stored.
                if (app.interstitialLoading) {
                    app.interstitialAd = (InterstitialAd) payload;
                    app.interstitialLoading = false;
                }
                return;
            }
            case 23: {
                String adUnitId = (String) payload;
                int adsMode = UApp.adsMode;
                // Starts a rewarded ad load for the unit id in payload; the result goes to the
                // app's rewardedLoadCallback.
                RewardedAd.load(new AdRequest.Builder(adUnitId).build(), ((UApp) target).rewardedLoadCallback);
                return;
            }
            case 24: {
                ForegroundUpdateTask task = (ForegroundUpdateTask) target;
                TaskHolder holder = task.future;
                ListenableWorker worker = task.worker;
                WorkSpec workSpec = task.workSpec;
                try {
                    // Moves the worker into the foreground once its ForegroundDetails are ready,
                    // then ties the task's future to the notification update.
                    ForegroundDetails info = (ForegroundDetails) ((TaskHolder) payload).get();
                    // A null result is treated as an error; the IllegalStateException thrown here
                    // is caught below and set on the holder like any other failure.
                    if (info == null) {
                        String message = "Worker was marked important (" + workSpec.workerClassName + ") but did not provide ForegroundInfo";
                        throw new IllegalStateException(message);
                    }
                    Logger2.getInstance().logDebug(ForegroundUpdateTask.TAG, "Updating notification for " + workSpec.workerClassName);
                    worker.setRunInForeground(true);
                    NotificationUpdater updater = task.updater;
                    Context context = task.context;
                    UUID id = worker.getId();
                    TaskHolder newHolder = new TaskHolder();
                    TaskExecutor executor = updater.taskExecutor;
                    UpdateTask update = new UpdateTask(updater, newHolder, id, info, context, 1, false);
                    ((VariantHolder) executor).post2(update);
                    // holder completes when newHolder does, so anyone waiting on the task waits
                    // for the notification update itself.
                    holder.setFuture(newHolder);
                } catch (Throwable e) {
                    holder.setException(e);
                }
                return;
            }
            case 25: {
                ValueBox box = (ValueBox) payload;
                ValueConsumer target = (ValueConsumer) this.target;
                Object value = box.value;
                // A null value in the box is not delivered.
                if (value != null) {
                    target.deliver(value);
                }
                return;
            }
            case 26:
                // Nothing happens unless the helper is started. A result with a nonzero error code
                // and a resolution PendingIntent is resolved by launching GoogleApiActivity with
                // request code 1.
                if (((ResolutionHelper) target).started) {
                    ConnectionResult result = ((PendingConnectionResult) payload).result;
                    int hasPendingIntent = result.g != 0 && result.h != null ? 1 : 0;
                    ResolutionHelper helper = (ResolutionHelper) target;
                    if (hasPendingIntent != 0) {
                        Fragment fragment = helper.lifecycleHost;
                        Activity activity = helper.getActivity();
                        PendingIntent resolution = result.h;
                        ScriptHelpers.checkNotNull(resolution);
                        int clientId = ((PendingConnectionResult) payload).clientId;
                        int activityFlag = GoogleApiActivity.b;
                        Intent intent = new Intent(activity, GoogleApiActivity.class);
                        intent.putExtra("pending_intent", resolution);
                        intent.putExtra("failing_client_id", clientId);
                        intent.putExtra("notify_manager", false);
                        fragment.startActivityForResult(intent, 1);
                    } else {
                        Activity activity = helper.getActivity();
                        int errorCode = result.g;
                        // Without a PendingIntent, an error that has a resolution intent gets the
                        // standard error dialog, with the helper passed as its last argument.
                        if (helper.apiAvailability.getResolutionIntent(activity, null, errorCode) != null) {
                            ResolutionHelper helper1 = (ResolutionHelper) target;
                            Activity activity1 = helper1.getActivity();
                            LifecycleHost host = helper1.lifecycleHost;
                            int code = result.g;
                            ResolutionHelper helper2 = (ResolutionHelper) target;
                            helper1.apiAvailability.showErrorDialog(activity1, host, code, helper2);
                        } else {
                            int code = result.g;
                            ResolutionHelper helper1 = (ResolutionHelper) target;
                            // Code 18 shows an indeterminate progress dialog tagged
                            // GooglePlayServicesUpdatingDialog and listens for package-added
                            // broadcasts through a receiver wrapping an ItemSheet of this worker
                            // and the dialog.
                            if (code == 18) {
                                ApiAvailability availability = helper1.apiAvailability;
                                Activity activity1 = helper1.getActivity();
                                availability.getClass();
                                ProgressBar bar = new ProgressBar(activity1, null, android.R.attr.progressBarStyleLarge);
                                bar.setIndeterminate(true);
                                bar.setVisibility(0);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity1);
                                builder.setView(bar);
                                builder.setMessage(ConnectionErrorMessages.getMessage(activity1, 18));
                                builder.setPositiveButton("", null);
                                AlertDialog dialog = builder.create();
                                ApiAvailability.showDialog(activity1, dialog, "GooglePlayServicesUpdatingDialog", helper1);
                                ResolutionHelper helper3 = (ResolutionHelper) target;
                                Context applicationContext = helper3.getActivity().getApplicationContext();
                                ItemSheet sheet = new ItemSheet(this, 23, dialog);
                                helper3.apiAvailability.getClass();
                                IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                                filter.addDataScheme("package");
                                PackageAddedReceiver receiver = new PackageAddedReceiver(sheet);
                                int sdkInt = Build.VERSION.SDK_INT;
                                if (sdkInt >= 33) {
                                    // From API 33 registerReceiver takes a flags argument, and
                                    // receiverFlag is passed there.
                                    applicationContext.registerReceiver(receiver, filter, sdkInt < 33 ? 0 : receiverFlag);
                                } else {
                                    applicationContext.registerReceiver(receiver, filter);
                                }
                                // The receiver keeps the context it was registered with, so it can
                                // be unregistered later.
                                receiver.context = applicationContext;
                                // If the services are not possibly updating, the wait is dropped
                                // at once: pending result cleared, message 3 sent to the manager's
                                // handler, dialog dismissed, receiver unregistered.
                                if (!PlayServicesUtil.isPossiblyUpdating(applicationContext)) {
                                    ResolutionHelper helper5 = (ResolutionHelper) target;
                                    helper5.pendingResult.set(null);
                                    Handler handler = helper5.apiManager.handler;
                                    handler.sendMessage(handler.obtainMessage(3));
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // Unregistering and clearing the context under the receiver's
                                    // lock means a second attempt finds a null context and does
                                    // nothing.
                                    synchronized (receiver) {
                                        Context registered = receiver.context;
                                        if (registered != null) {
                                            registered.unregisterReceiver(receiver);
                                        }
                                        receiver.context = null;
                                    }
                                }
                            } else {
                                // Any other error without a resolution clears the pending result
                                // and reports the failure with its client id.
                                int clientId = ((PendingConnectionResult) payload).clientId;
                                helper1.pendingResult.set(null);
                                helper1.apiManager.reportFailure(result, clientId);
                            }
                        }
                    }
                }
                return;
            case 27: {
                BillingBroadcastReceiver holder = (BillingBroadcastReceiver) payload;
                // Forwards the billing result to the purchases listener with a null purchase list,
                // or logs a warning when no listener is set.
                BillingResponse result = (BillingResponse) target;
                PurchasesListener listener = (PurchasesListener) holder.manager.listener;
                BroadcastManager broadcastManager = holder.manager;
                if (listener != null) {
                    ((PurchasesListener) broadcastManager.listener).onPurchasesUpdated(result, null);
                } else {
                    BillingLog.warn("BillingClient", "No valid listener is set in BroadcastManager");
                }
                return;
            }
            case 28: {
                Future future = (Future) payload;
                // A future still running is cancelled with interruption, a warning is logged and
                // the optional fallback runnable runs; a future that already finished is left
                // alone.
                if (!future.isDone() && !future.isCancelled()) {
                    Runnable r = (Runnable) target;
                    future.cancel(true);
                    BillingLog.warn("BillingClient", "Async task is taking too long, cancel it!");
                    if (r != null) {
                        r.run();
                    }
                }
                return;
            }
            default: {
                AsyncState state = (AsyncState) payload;
                TaskChain chain = (TaskChain) target;
                // Adds a ReferenceSetter over the state's AtomicReference and a ThreadCallback to
                // the chain.
                AtomicReference reference = state.reference;
                chain.addCallbacks(new ReferenceSetter(5, reference), new ThreadCallback(10));
                return;
            }
        }
    }

    @Override
    public String toString() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                // the toString helper is VariantHolder(String) (its entries are ItemSheets), as in DispatchRunnable 0
                VariantHolder helper = new VariantHolder(SequentialExecutorWorker.class.getSimpleName());
                ResultCallback callback = (ResultCallback) target;
                // A new ItemSheet holding the callback is linked after the helper's tertiary entry
                // and becomes the new tertiary, so the callback appears in the helper's output.
                ItemSheet holder = new ItemSheet(26, false);
                ((ItemSheet) helper.tertiary).next = holder;
                helper.tertiary = holder;
                holder.value = callback;
                return helper.toString();
            }
            case 19: {
                Runnable running = (Runnable) this.payload;
                String description;
                // A running task is reported directly; between tasks the queue state is mapped as
                // 1 IDLE, 2 QUEUING, 3 QUEUED, 4 RUNNING, and any other value to null.
                if (running != null) {
                    description = "SequentialExecutorWorker{running=" + running + "}";
                } else {
                    StringBuilder builder = new StringBuilder("SequentialExecutorWorker{state=");
                    int state = ((SequentialQueue) target).state;
                    description = builder.append(state != 1
                                    ? state != 2 ? state != 3 ? state != 4 ? "null" : "RUNNING" : "QUEUED" : "QUEUING" : "IDLE")
                            .append("}").toString();
                }
                return description;
            }
            default:
                return super.toString();
        }
    }


    /**
     * Same fields as the four-argument constructor, with payload given first.
     */
    public SequentialExecutorWorker(Object payload, int kind, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }


    /**
     * Creates the draining worker for a queue; payload starts null, so toString shows the queue
     * state until a task is polled.
     */
    public SequentialExecutorWorker(SequentialQueue queue) {
        this.kind = 19;
        this.target = queue;
    }
}
