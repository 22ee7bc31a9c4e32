/*
 * Runs one of fifteen unrelated tasks, chosen by kind, on whatever thread executes it. The four
 * Object slots carry that task's arguments, and run casts them to the types its branch expects, so
 * a slot of the wrong type fails with ClassCastException. The constructors differ only in which
 * parameter lands in which slot. Branches update buttons, menus, dialogs and list rows, write
 * WorkManager progress, read and write measurement tables, call the bound measurement service,
 * dispatch a log record, and unregister a receiver once the user is unlocked.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.gms.internal.measurement.zzaeh;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzom;
import com.google.android.gms.measurement.internal.zzoo;
import com.google.android.gms.measurement.internal.zzoq;
import com.google.android.gms.measurement.internal.zzr;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

public final class TaskRunner implements Runnable {

    /**
     * Values 0 to 13 select a case in run, and any other value takes the default branch.
     */
    public final int kind;
    /**
     * The slots are read only by run, with a meaning set per kind. For example, in kind 0 fourth
     * and first are the flags for the buttons held in second and third.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Takes slot values in the order second, third, fourth, first. The boolean parameter is not
     * kept.
     */
    public TaskRunner(Object second, Object third, Object fourth, Object first, int kind, boolean flag) {
        this.kind = kind;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.first = first;
    }

    public TaskRunner(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Same slot order as the first constructor, with fourth typed as the AtomicBoolean that kinds
     * 0 and 9 read.
     */
    public TaskRunner(Object second, AtomicBoolean fourth, Object third, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.fourth = fourth;
        this.third = third;
        this.first = first;
    }

    /**
     * Always builds a kind 8 task. requireNonNull throws NullPointerException for a null
     * serviceHolder before first is assigned, so no such task is created.
     */
    public TaskRunner(ServiceHolder serviceHolder, AtomicReference atomicReference, String firstString, String secondString) {
        this.kind = 8;
        this.second = atomicReference;
        this.third = firstString;
        this.fourth = secondString;
        Objects.requireNonNull(serviceHolder);
        this.first = serviceHolder;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Only the default branch changes this, to elapsed realtime when the delay flag is on.
        // Otherwise the event carries 0.
        long elapsedMillis = 0;
        // Kind 11 result. It stays null unless the service call returns, and it is stored either
        // way.
        byte[] bundledEvent = null;
        switch (kind) {
            // Each button shows its on icon while its flag is true: fourth drives second, and
            // first drives third.
            case 0:
                ((ImageButton) this.second).setImageResource(((AtomicBoolean) this.fourth).get() ? R.drawable.ic_sakura_on : R.drawable.ic_sakura_off_gold);
                ((ImageButton) this.third).setImageResource(((AtomicBoolean) this.first).get() ? R.drawable.ic_trash_btn : R.drawable.ic_trash_off_gold);
                return;
            case 1:
                MenuState menuState = (MenuState) ((MultiTypeHolder) this.first).target;
                MenuEntry menuEntry = (MenuEntry) this.third;
                MenuBinding menuBinding = (MenuBinding) this.second;
                // A null binding means nothing is expanded. Otherwise suppressCallbacks is raised
                // only for the setCollapsed(false) call and lowered right after.
                if (menuBinding != null) {
                    menuState.suppressCallbacks = true;
                    menuBinding.menu.setCollapsed(false);
                    menuState.suppressCallbacks = false;
                }
                // A sub menu opens only for an entry that is both enabled and has one.
                if (menuEntry.isEnabled() && menuEntry.hasSubMenu()) {
                    ((MenuHost) this.fourth).showSubMenu(menuEntry, null, 4);
                }
                return;
            case 2:
                // the comments dialog's search (CommentDialogs.CommentDialog is the comments panel)
                CommentDialogs.CommentDialog commentsPanel = (CommentDialogs.CommentDialog) this.first;
                // Both fields are trimmed, so input made only of spaces counts as empty.
                String firstInput = ((EditText) this.second).getText().toString().trim();
                String secondInput = ((EditText) this.third).getText().toString().trim();
                // The search runs when at least one field is non-empty, so a search on either
                // field alone passes. Two blank fields return without touching either dialog.
                if (!CommonUtils.isNullOrEmpty(firstInput) || !CommonUtils.isNullOrEmpty(secondInput)) {
                    ((Dialog) this.fourth).dismiss();
                    BaseActivity panelHost = commentsPanel.activity;
                    boolean expanded = commentsPanel.embedded;
                    // Reopens the comments dialog with both search strings. Target and host are
                    // forwarded only when the current panel is embedded, and are null otherwise.
                    CommentDialogs.openDialog(panelHost, expanded ? commentsPanel.target : null, true, true, null, null, commentsPanel.mapMode, commentsPanel.callback, commentsPanel.replyCallback, null, firstInput, secondInput, expanded ? commentsPanel.host : null);
                    // Only a collapsed panel is closed here.
                    if (!commentsPanel.embedded) {
                        CommentDialogs.dismissUnlessEmbedded(commentsPanel);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // The row holder is held weakly and may have been collected or rebound to another
                // game. Work starts only if it still shows this game.
                RowHolder rowHolder = (RowHolder) ((WeakReference) this.second).get();
                if (rowHolder != null && ((BaseGame) this.third) == rowHolder.game) {
                    Bitmap bitmap = null;
                    try {
                        // An IOException leaves bitmap null, so nothing is posted.
                        bitmap = ((BaseGame) this.third).decodeBitmap(false);
                    } catch (IOException ignored) {
                    }
                    // Checked again after decoding, because the row can change while decodeBitmap
                    // runs. A bitmap that is no longer wanted is recycled here to free its pixel
                    // memory.
                    RowHolder rowHolder2 = (RowHolder) ((WeakReference) this.second).get();
                    if (rowHolder2 != null && ((BaseGame) this.third) == rowHolder2.game) {
                        if (bitmap != null) {
                            ((MapAdapter) this.first).activity.runOnUiThread(new SequentialExecutorWorker(13, this, bitmap, false));
                            return;
                        }
                        return;
                    } else if (bitmap != null) {
                        bitmap.recycle();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 4:
                View view = (View) this.second;
                // 8 is View.GONE and 0 is View.VISIBLE, so the login block hides and the register
                // block shows.
                view.findViewById(R.id.loginBlock).setVisibility(8);
                view.findViewById(R.id.registerBlock).setVisibility(0);
                ((EditText) this.third).setFilters(new InputFilter[]{new UsernameFilter()});
                ((Button) this.fourth).setEnabled(false);
                ((CheckBox) view.findViewById(R.id.chkAgreeCollectData)).setOnCheckedChangeListener(new AgreementListener(0, this));
                ((DispatchRunnable) this.first).run();
                return;
            case 5:
                TaskHolder taskHolder = (TaskHolder) this.fourth;
                UUID uuid = (UUID) this.second;
                String workSpecId = uuid.toString();
                Logger2 logger2 = Logger2.getInstance();
                String tag = Worker.TAG;
                Data data = (Data) this.third;
                logger2.logDebug(tag, "Updating progress for " + uuid + " (" + data + ")");
                Worker worker = (Worker) this.first;
                // Both locals read the same worker.database field, so the begin and end calls
                // below pair on one database.
                WorkDatabase workDatabase2 = worker.database;
                WorkDatabase workDatabase = worker.database;
                // The lookup, the progress insert and setResult share one transaction. It is
                // marked successful only after setResult, so a throw anywhere before that rolls it
                // back.
                workDatabase2.beginTransaction();
                try {
                    WorkSpec workSpec = ((Registry) workDatabase.workSpecDao()).getWorkSpec(workSpecId);
                    // A missing spec throws, and the catch below turns that into a failed future
                    // through setException instead of letting it propagate.
                    if (workSpec == null) {
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    } else if (workSpec.state == 2) {
                        WorkProgress workProgress = new WorkProgress(workSpecId, data);
                        ByteSource byteSource = (ByteSource) workDatabase.workProgressDao();
                        WorkDatabase roomDatabase = (WorkDatabase_Impl) byteSource.database;
                        // The insert runs in its own transaction nested inside the outer one. The
                        // finally block ends it whether or not the insert throws.
                        roomDatabase.assertNotSuspendingTransaction();
                        roomDatabase.beginTransaction();
                        try {
                            ((SystemIdInfoDao) byteSource.dao).insert(workProgress);
                            roomDatabase.setTransactionSuccessful();
                        } finally {
                            roomDatabase.endTransaction();
                        }
                    } else {
                        Logger2.getInstance().logWarning(tag, "Ignoring setProgressAsync(...). WorkSpec (" + workSpecId + ") is not in a RUNNING state.");
                    }
                    taskHolder.setResult(null);
                    workDatabase.setTransactionSuccessful();
                } catch (Throwable throwable) {
                    Throwable[] throwables = {throwable};
                    Logger2.getInstance().logError(tag, "Error updating Worker progress", throwables);
                    taskHolder.setException(throwable);
                } finally {
                    // If setTransactionSuccessful has not run, ending here discards every write
                    // made in this branch.
                    workDatabase.endTransaction();
                }
                return;
            case 6:
                MeasurementHolder measurementHolder = (MeasurementHolder) this.second;
                String appId = (String) this.third;
                zzoo batchRequest = (zzoo) this.fourth;
                ConsentListener consentListener = (ConsentListener) this.first;
                MeasurementService service = measurementHolder.service;
                service.checkInitialized();
                service.executor().drain();
                service.flushQueue();
                Database database = service.database;
                MeasurementService.checkNotNull(database);
                List<BatchRecord> queryBatches = database.queryBatches(appId, batchRequest, (Integer) FlagRegistry.BATCH_LIMIT.get(null));
                ArrayList arrayList = new ArrayList();
                for (BatchRecord batchRecord : queryBatches) {
                    String url = batchRecord.url;
                    long lastUploadMillis = batchRecord.lastUploadMillis;
                    long rowId = batchRecord.rowId;
                    // A batch whose destination is in backoff is skipped with a verbose log and is
                    // left out of this result.
                    if (!service.isDestinationAllowed(appId, url)) {
                        service.logger().verbose.log("[sgtm] batch skipped due to destination in backoff. appId, rowId, url", appId, rowId, batchRecord.url);
                        continue;
                    }
                    int retryCount = batchRecord.retryCount;
                    // A batch with zero retries is sent at once. A batch retried more than
                    // MAX_RETRY times is skipped.
                    if (retryCount > 0) {
                        if (retryCount > ((Integer) FlagRegistry.MAX_RETRY.get(null)).intValue()) {
                            service.logger().verbose.log("[sgtm] batch skipped waiting for next retry. appId, rowId, lastUploadMillis", appId, rowId, lastUploadMillis);
                            continue;
                        }
                        long retryBaseMillis = ((Long) FlagRegistry.RETRY_BASE_MILLIS.get(null)).longValue();
                        // With base 1000 ms and retryCount 3, the shift becomes 2, giving 4000 ms
                        // unless RETRY_MAX_MILLIS is smaller. The batch is skipped while the
                        // current time is before lastUploadMillis plus that delay. One retry gives
                        // a shift of 0, so the wait is just the base.
                        retryCount--;
                        // exponential backoff, capped at the configured maximum
                        long min = Math.min(retryBaseMillis * (1L << retryCount), ((Long) FlagRegistry.RETRY_MAX_MILLIS.get(null)).longValue());
                        service.clock().getClass();
                        if (System.currentTimeMillis() < min + lastUploadMillis) {
                            service.logger().verbose.log("[sgtm] batch skipped waiting for next retry. appId, rowId, lastUploadMillis", appId, rowId, lastUploadMillis);
                            continue;
                        }
                    }
                    Bundle bundle = new Bundle();
                    // Keys and values are cast to String, so a non-String entry throws
                    // ClassCastException here.
                    for (Map.Entry entry : (Set<Map.Entry>) batchRecord.bundleParams.entrySet()) {
                        bundle.putString((String) entry.getKey(), (String) entry.getValue());
                    }
                    long batchRowId = batchRecord.rowId;
                    EventPayload eventPayload = batchRecord.eventPayload;
                    String batchUrl = batchRecord.url;
                    EventMeta eventMeta = batchRecord.meta;
                    zzom batch = new zzom(batchRowId, eventPayload.getValue(), batchUrl, bundle, eventMeta.value, batchRecord.timestamp, "");
                    try {
                        // Parses the payload, stamps every item with the current wall-clock time,
                        // and writes the rebuilt bytes back into batch.g.
                        MessageBuilder builder = (ItemsMessageBuilder) ProtoCodec.parseFrom(ItemsMessage.newBuilder(), batch.g);
                        for (int index = 0; index < ((ItemsMessage) builder.message).getItemsCount(); index++) {
                            MessageBuilder itemBuilder = (ItemBuilder) ((ItemsMessage) builder.message).getItems(index).toBuilder();
                            service.clock().getClass();
                            long currentTimeMillis = System.currentTimeMillis();
                            itemBuilder.copyOnWrite();
                            ((ItemMessage) itemBuilder.message).setTimestamp(currentTimeMillis);
                            builder.copyOnWrite();
                            ((ItemsMessage) builder.message).setItem(index, (ItemMessage) itemBuilder.build());
                        }
                        batch.g = ((ItemsMessage) builder.build()).toByteArray();
                        // Level 2 is Log.VERBOSE, so the readable text form in batch.l is built
                        // only when verbose logging is on for the service's tag.
                        if (Log.isLoggable(service.logger().getTag(), 2)) {
                            ProtoCodec codec = service.codec;
                            MeasurementService.checkNotNull(codec);
                            batch.l = codec.encodeToString((ItemsMessage) builder.build());
                        }
                        arrayList.add(batch);
                    } catch (zzaeh parseError) {
                        service.logger().errors.log(appId, "Failed to parse queued batch. appId");
                    }
                }
                // All remaining batches, possibly none, go to the listener in one call. A
                // RemoteException from the client is logged and not thrown.
                zzoq batches = new zzoq(arrayList);
                try {
                    consentListener.onBatches(batches);
                    service.logger().verbose.log(appId, arrayList.size(), "[sgtm] Sending queued upload batches to client. appId, count");
                    return;
                } catch (RemoteException e2) {
                    service.logger().warnings.log(appId, e2, "[sgtm] Failed to return upload batches for app");
                    return;
                }
            case 7:
                MeasurementHolder measurementHolder2 = (MeasurementHolder) this.second;
                Bundle defaultParams = (Bundle) this.third;
                String paramsAppId = (String) this.fourth;
                zzr appInfo = (zzr) this.first;
                // An empty bundle clears the app's saved default event parameters. A non-empty one
                // replaces them and may trigger a backfill.
                boolean isEmpty = defaultParams.isEmpty();
                MeasurementService service2 = measurementHolder2.service;
                if (isEmpty) {
                    Database database2 = service2.database;
                    MeasurementService.checkNotNull(database2);
                    database2.checkOpen();
                    database2.checkWritable();
                    try {
                        // A SQLiteException while deleting is logged, and the task ends without a
                        // backfill.
                        database2.getWritableDatabase().execSQL("delete from default_event_params where app_id=?", new String[]{paramsAppId});
                    } catch (SQLiteException e3) {
                        Logger3 logger3 = ((AppServices) database2.services).logger;
                        AppServices.ensureReady(logger3);
                        logger3.warnings.log(e3, "Error clearing default event params");
                    }
                } else {
                    Database database3 = service2.database;
                    MeasurementService.checkNotNull(database3);
                    AppServices appServices = (AppServices) database3.services;
                    database3.checkOpen();
                    database3.checkWritable();
                    AppServices appServices2 = (AppServices) database3.services;
                    // The parameters are wrapped in an event named dep with zero timestamps, and
                    // that event is used only to serialize them through the codec.
                    DefaultParamsEvent settings = new DefaultParamsEvent(appServices2, "", paramsAppId, "dep", 0L, 0L, 0L, defaultParams);
                    ProtoCodec protoCodec = database3.owner.codec;
                    MeasurementService.checkNotNull(protoCodec);
                    byte[] byteArray = protoCodec.serialize(settings).toByteArray();
                    Logger3 logger4 = appServices.logger;
                    AppServices.ensureReady(logger4);
                    logger4.verbose.log(paramsAppId, byteArray.length, "Saving default event parameters, appId, data size");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("app_id", paramsAppId);
                    contentValues.put("parameters", byteArray);
                    try {
                        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a
                        // conflicting row is replaced. A -1 result or a SQLiteException is logged,
                        // and the backfill check still runs afterwards.
                        if (database3.getWritableDatabase().insertWithOnConflict("default_event_params", null, contentValues, 5) == -1) {
                            AppServices.ensureReady(logger4);
                            logger4.warnings.log(Logger3.sanitize(paramsAppId), "Failed to insert default event parameters (got -1). appId");
                        }
                    } catch (SQLiteException e4) {
                        AppServices.ensureReady(logger4);
                        logger4.warnings.log(Logger3.sanitize(paramsAppId), e4, "Error storing default event parameters. appId");
                    }
                    Database database4 = service2.database;
                    MeasurementService.checkNotNull(database4);
                    String[] selectionArgs = new String[2];
                    selectionArgs[0] = paramsAppId;
                    // appInfo.I is the lower timestamp bound for both counts.
                    long minTimestamp = appInfo.I;
                    try {
                        selectionArgs[1] = String.valueOf(minTimestamp);
                        // With escape '!', the pattern '!_%' matches names that start with a
                        // literal underscore. Backfill runs only when no event without that prefix
                        // exists at or after minTimestamp and at least one with it does. For
                        // example, finding only '_x' events proceeds, while any 'purchase' event
                        // or no events at all stops here.
                        if (database4.countRows("select count(*) from raw_events where app_id=? and timestamp >= ? and name not like '!_%' escape '!' limit 1;", selectionArgs, 0L) > 0 || database4.countRows("select count(*) from raw_events where app_id=? and timestamp >= ? and name like '!_%' escape '!' limit 1;", new String[]{paramsAppId, String.valueOf(minTimestamp)}, 0L) <= 0) {
                            return;
                        }
                    } catch (SQLiteException e5) {
                        Logger3 logger5 = ((AppServices) database4.services).logger;
                        AppServices.ensureReady(logger5);
                        logger5.warnings.log(e5, "Error checking backfill conditions");
                        return;
                    }
                    Database database5 = service2.database;
                    MeasurementService.checkNotNull(database5);
                    database5.backfillEvents(paramsAppId, minTimestamp, null, defaultParams);
                    return;
                }
                return;
            case 8:
                String firstString = (String) this.third;
                String secondString = (String) this.fourth;
                // The environment is initialized and connected before the session is created. The
                // LoginForm task then runs on the service with the shared reference and both
                // strings.
                ContextHolder appEnvironment = ((AppServices) ((ServiceHolder) this.first).services).getContextHolder();
                AtomicReference atomicReference = (AtomicReference) this.second;
                appEnvironment.ensureInitialized();
                appEnvironment.ensureConnected();
                zzr session = appEnvironment.createSession(false);
                appEnvironment.runOnService(new LoginForm(appEnvironment, atomicReference, firstString, secondString, session, 3, false));
                return;
            case 9:
                FutureBase futureHolder = (FutureHolder) this.second;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.fourth;
                Context appContext = (Context) this.third;
                UnlockReceiver unlockReceiver = (UnlockReceiver) this.first;
                // Acts only once the future holds a UserUnlockedMarker. compareAndSet lets only
                // the first such run unregister, so a repeated or concurrent run does nothing.
                if ((futureHolder.value instanceof UserUnlockedMarker) && atomicBoolean.compareAndSet(false, true)) {
                    try {
                        appContext.unregisterReceiver(unlockReceiver);
                        return;
                    } catch (IllegalArgumentException e6) {
                        Log.w("DirectBootUtils", "Failed to unregister receiver", e6);
                        return;
                    }
                } else {
                    return;
                }
            case 10:
                MultiRoleAdapter multiRoleAdapter = LoggerHolder.LOGGER;
                Level level = (Level) this.second;
                FlagsBase flagsBase = (FlagsBase) multiRoleAdapter.object;
                // Loggability is computed once and feeds both the sink and the builder choice. A
                // level that is not loggable uses the shared defaultHelper, and a loggable one
                // uses a LoggerFallback for that level.
                boolean isLoggable = flagsBase.isLoggable(level);
                String name = (String) flagsBase.name;
                ((StackClassResolver) ResolverHolder.resolver).getClass();
                LogDispatcher.sink.dispatch(name, level, isLoggable);
                ((MessageMarker2) ((MessageMarker2) (!isLoggable ? MultiRoleAdapter.defaultHelper : new LoggerFallback(multiRoleAdapter, level)).withCause((Throwable) this.third)).build()).log((String) this.fourth, (Object[]) this.first);
                return;
            case 11:
                BundleCallback eventStoreResultToEventResult = (BundleCallback) this.fourth;
                ContextHolder appEnvironment2 = (ContextHolder) this.first;
                AppServices appServices3 = (AppServices) appEnvironment2.services;
                try {
                    // The inner try logs a RemoteException. Any other throwable reaches the outer
                    // catch, which stores the result before rethrowing. So storeResult runs once
                    // on every path, with null when the service was absent or the call failed.
                    try {
                        MeasurementServiceInterface boundService = appEnvironment2.measurementService;
                        if (boundService != null) {
                            bundledEvent = boundService.uploadEvent((zzbh) this.second, (String) this.third);
                            // The connection is released only after the upload call returns.
                            appEnvironment2.releaseConnection();
                        } else {
                            Logger3 logger32 = appServices3.logger;
                            AppServices.ensureReady(logger32);
                            logger32.warnings.log("Discarding data. Failed to send event to service to bundle");
                        }
                    } catch (RemoteException e7) {
                        Logger3 logger33 = appServices3.logger;
                        AppServices.ensureReady(logger33);
                        logger33.warnings.log(e7, "Failed to send event to the service to bundle");
                    }
                } catch (Throwable throwable2) {
                    EventStore eventStore3 = appServices3.eventStore;
                    AppServices.checkReady(eventStore3);
                    eventStore3.storeResult(eventStoreResultToEventResult, bundledEvent);
                    throw throwable2;
                }
                EventStore eventStore = appServices3.eventStore;
                AppServices.checkReady(eventStore);
                eventStore.storeResult(eventStoreResultToEventResult, bundledEvent);
                return;
            case 12:
                ContextHolder appEnvironment3 = (ContextHolder) this.second;
                AtomicReference atomicReference2 = (AtomicReference) this.third;
                zzr appInfo2 = (zzr) this.fourth;
                Bundle bundle3 = (Bundle) this.first;
                // The monitor is held because notifyAll below requires it. On success the
                // reference is handed to TriggerUrisCallbackStub. A missing service only logs.
                synchronized (atomicReference2) {
                    try {
                        MeasurementServiceInterface triggerService = appEnvironment3.measurementService;
                        if (triggerService == null) {
                            Logger3 logger35 = ((AppServices) appEnvironment3.services).logger;
                            AppServices.ensureReady(logger35);
                            logger35.warnings.log("Failed to request trigger URIs; not connected to service");
                        } else {
                            triggerService.requestTriggerUris(appInfo2, bundle3, new TriggerUrisCallbackStub(appEnvironment3, atomicReference2));
                            appEnvironment3.releaseConnection();
                        }
                    } catch (RemoteException e8) {
                        Logger3 logger34 = ((AppServices) appEnvironment3.services).logger;
                        AppServices.ensureReady(logger34);
                        logger34.warnings.log(e8, "Failed to request trigger URIs; remote exception");
                        atomicReference2.notifyAll();
                    }
                }
                return;
            case 13:
                ContextHolder appEnvironment4 = (ContextHolder) this.second;
                AtomicReference atomicReference3 = (AtomicReference) this.third;
                zzr appInfo3 = (zzr) this.fourth;
                zzoo batchRequest2 = (zzoo) this.first;
                // Same pattern as kind 12, for upload batches: the monitor is held so notifyAll
                // can be called after a remote failure, and the reference is handed to
                // UploadBatchesCallbackStub on success.
                synchronized (atomicReference3) {
                    try {
                        MeasurementServiceInterface batchService = appEnvironment4.measurementService;
                        if (batchService == null) {
                            Logger3 logger37 = ((AppServices) appEnvironment4.services).logger;
                            AppServices.ensureReady(logger37);
                            logger37.warnings.log("[sgtm] Failed to get upload batches; not connected to service");
                        } else {
                            batchService.requestUploadBatches(appInfo3, batchRequest2, new UploadBatchesCallbackStub(appEnvironment4, atomicReference3));
                            appEnvironment4.releaseConnection();
                        }
                    } catch (RemoteException e9) {
                        Logger3 logger36 = ((AppServices) appEnvironment4.services).logger;
                        AppServices.ensureReady(logger36);
                        logger36.warnings.log(e9, "[sgtm] Failed to get upload batches; remote exception");
                        atomicReference3.notifyAll();
                    }
                }
                return;
            // Any kind outside 0 to 13 lands here.
            default:
                MeasurementService service3 = (MeasurementService) ((Callback2) this.first).service;
                EventStore eventStore4 = service3.eventStore();
                service3.clock().getClass();
                long currentTimeMillis2 = System.currentTimeMillis();
                // Wall-clock time is always recorded. Elapsed realtime is recorded only when
                // DELAY_FLAG is on, and 0 is passed otherwise.
                if (service3.flags().getBoolean(null, FlagRegistry.DELAY_FLAG)) {
                    service3.clock().getClass();
                    elapsedMillis = SystemClock.elapsedRealtime();
                }
                // Builds an event with origin auto from third and fourth. checkNotNull rejects a
                // null result before it is dispatched with second.
                zzbh event = eventStore4.buildEvent((String) this.third, (Bundle) this.fourth, "auto", currentTimeMillis2, elapsedMillis, false);
                ScriptHelpers.checkNotNull(event);
                service3.dispatch(event, (String) this.second);
                return;
        }
    }
}
