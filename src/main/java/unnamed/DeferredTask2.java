/*
 * Runnable that does one of three jobs chosen by kind, reusing its loosely typed fields
 * differently for each job. Kind 0 writes the payload bytes to a temporary file, rotates it into
 * the save slot for name, updates the pending-save counter and then runs the callback and owner
 * tasks. Kind 1 fetches user properties from the owner's measurement service into a Bundle and
 * hands it to the callback. Kind 2 stores the fetched list in an AtomicReference and notifies a
 * thread waiting on it. The no-argument constructor for kind 0 sets no other field.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;
import com.mimeno.jcross.UApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public final class DeferredTask2 implements Runnable {
    /**
     * 0 selects the save write and 1 the Bundle delivery; every other value, such as the 2 set by
     * the last constructor, takes the AtomicReference path.
     */
    public final int kind;
    /**
     * Save name for kind 0; origin passed to the service for kinds 1 and 2.
     */
    public String name;
    /**
     * byte[] to write for kind 0, property name for kind 1, AtomicReference result holder for kind
     * 2.
     */
    public Serializable payload;
    /**
     * Handler used for error posts in kind 0, zzr argument in kind 1, property name string in kind
     * 2.
     */
    public Object handler;
    /**
     * In kind 0 it suppresses the counter update and the error post; in kinds 1 and 2 it is passed
     * straight to the service call.
     */
    public boolean silent;
    /**
     * SaveTask for kind 0, BundleCallback for kind 1, zzr argument for kind 2.
     */
    public Object callback;
    /**
     * TaskRunnable for kind 0, ContextHolder for kinds 1 and 2.
     */
    public Object owner;

    public DeferredTask2(ContextHolder contextHolder, String str, String str2, zzr zzrVar, boolean z, BundleCallback bundleCallback) {
        this.kind = 1;
        this.name = str;
        this.payload = str2;
        this.handler = zzrVar;
        this.callback = bundleCallback;
        this.silent = z;
        this.owner = contextHolder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                try {
                    File file = null;
                    // The random suffix from 0 to 65535 makes it unlikely that two writes for the
                    // same name share a temp file; for example, name a could give a.4821.savetmp.
                    String tempName = this.name + "." + new Random().nextInt(65536) + ".savetmp";
                    File tempFile = new File(UApp.instance.getFilesDir(), tempName);
                    OutputStream stream = new FileOutputStream(tempFile);
                    // The finally block closes the stream even when the write fails, and the
                    // IOException then reaches the catch below before any save slot is touched.
                    try {
                        stream.write((byte[]) this.payload);
                    } finally {
                        stream.close();
                    }

                    // Move the current save into the backup slot before the new one replaces it
                    for (int i = 1; i >= 0; --i) {
                        // Trace: at i = 1 the loop only points file at slot 1; at i = 0 it keeps
                        // slot 1 as newer, points file at slot 0 and renames an existing slot 0
                        // onto slot 1, so after the loop file is slot 0.
                        File newer = file;
                        file = new File(UApp.instance.getFilesDir(), BaseGame.fileNameFor(i, this.name));
                        if (i < 1 && file.exists()) {
                            UApp.renameFile(file, newer);
                        }
                    }

                    // The finished temp file becomes slot 0, and this happens only after the whole
                    // payload was written.
                    UApp.renameFile(tempFile, file);
                    if (!this.silent) {
                        // Locks on an interned string literal, so any code that synchronizes on
                        // the same literal shares this lock; the decremented count is persisted
                        // under ASYNC_SAVE_STARTED.
                        synchronized ("Prefs_info") {
                            PuzzleLibrary.asyncSaveCount--;
                            UApp.instance.getSharedPreferences("Prefs_info", 0).edit().putInt("ASYNC_SAVE_STARTED", PuzzleLibrary.asyncSaveCount).apply();
                        }
                    }

                    // Reads back the length of slot 0 and reports a mismatch with the payload size
                    // without aborting the task.
                    long length = new File(UApp.instance.getFilesDir(), BaseGame.fileNameFor(0, this.name)).length();
                    if (length != ((byte[]) this.payload).length) {
                        UApp.reportException(new Exception("save game size not match: " + length + " / " + ((byte[]) this.payload).length), false);
                    }
                } catch (IOException e) {
                    // On an IOException the error is reported and, unless silent, a HandlerTask(3)
                    // is posted when a handler is set.
                    UApp.reportException(e, false);
                    if (!this.silent) {
                        Handler uiHandler = (Handler) this.handler;
                        if (uiHandler != null) {
                            uiHandler.post(new HandlerTask(3));
                        }
                    }
                }

                // Both follow-up tasks run after success and after an IOException alike; a null
                // one is skipped.
                SaveTask saveTask = (SaveTask) this.callback;
                if (saveTask != null) {
                    saveTask.run();
                }

                TaskRunnable ownerTask = (TaskRunnable) this.owner;
                if (ownerTask != null) {
                    ownerTask.run();
                }

                return;
            }
            case 1: {
                String propertyName = (String) this.payload;
                String origin = this.name;
                BundleCallback bundleCallback = (BundleCallback) this.callback;
                ContextHolder holder = (ContextHolder) this.owner;
                AppServices services = (AppServices) holder.services;
                // Starts empty; the finally block sends it even on the early return for a missing
                // service, so a failed fetch delivers an empty Bundle.
                Bundle result = new Bundle();
                try {
                    MeasurementServiceInterface service = holder.service;
                    if (service == null) {
                        Logger3 logger = services.logger;
                        AppServices.ensureInitialized(logger);
                        logger.error.logWithArgs(origin, propertyName, "Failed to get user properties; not connected to service");
                        return;
                    }

                    List list = service.getUserProperties(origin, propertyName, this.silent, (zzr) this.handler);
                    Bundle properties = new Bundle();
                    if (list != null) {
                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            zzpl property = (zzpl) iterator.next();
                            String stringValue = property.j;
                            String key = property.g;
                            // Each property becomes one typed entry: a string value wins, then a
                            // long, then a double, and a property with none of the three is
                            // dropped; for example, a property with only i set gives putLong(key,
                            // i).
                            if (stringValue != null) {
                                properties.putString(key, stringValue);
                            } else {
                                Long longValue = property.i;
                                if (longValue != null) {
                                    properties.putLong(key, longValue);
                                } else {
                                    Double doubleValue = property.l;
                                    if (doubleValue != null) {
                                        properties.putDouble(key, doubleValue);
                                    }
                                }
                            }
                        }
                    }

                    // The collected properties are delivered even if the follow-up call fails
                    result = properties;
                    holder.markServiceUsed();
                } catch (RemoteException e) {
                    Logger3 logger = services.logger;
                    AppServices.ensureInitialized(logger);
                    logger.error.logWithArgs(origin, e, "Failed to get user properties; remote exception");
                } finally {
                    MeasurementUtils utils = services.utils;
                    AppServices.ensureNotNull(utils);
                    utils.sendBundle(bundleCallback, result);
                }

                return;
            }
            default: {
                AtomicReference reference = (AtomicReference) this.payload;
                // The monitor is held for the whole fetch, so a thread waiting on this reference
                // cannot resume until a value is set; notify in the finally block wakes one waiter
                // on every exit path.
                synchronized (reference) {
                    try {
                        ContextHolder holder = (ContextHolder) this.owner;
                        MeasurementServiceInterface service = holder.service;
                        if (service != null) {
                            if (TextUtils.isEmpty(null)) {
                                reference.set(service.getUserProperties(this.name, (String) this.handler, this.silent, (zzr) this.callback));
                            } else {
                                reference.set(service.getUserPropertiesForApp(null, this.name, (String) this.handler, this.silent));
                            }
                            holder.markServiceUsed();
                        } else {
                            Logger3 logger = ((AppServices) holder.services).logger;
                            AppServices.ensureInitialized(logger);
                            logger.error.logMessage("(legacy) Failed to get user properties; not connected to service", null, this.name, (String) this.handler);
                            // With no service, waiters receive an empty list rather than null.
                            reference.set(Collections.EMPTY_LIST);
                        }
                    } catch (RemoteException e) {
                        // A remote failure also stores the empty list, so the waiter sees the same
                        // result as when the service is missing.
                        Logger3 logger = ((AppServices) ((ContextHolder) this.owner).services).logger;
                        AppServices.ensureInitialized(logger);
                        logger.error.logMessage("(legacy) Failed to get user properties; remote exception", null, this.name, e);
                        ((AtomicReference) this.payload).set(Collections.EMPTY_LIST);
                    } finally {
                        reference.notify();
                    }
                }
                return;
            }
        }
    }

    public DeferredTask2() {
        this.kind = 0;
    }
    /**
     * Kind 2 constructor; unlike kind 1, the second string goes into handler and the zzr into
     * callback.
     */
    public DeferredTask2(ContextHolder contextHolder, AtomicReference atomicReference, String str, String str2, zzr zzrVar, boolean z) {
        this.kind = 2;
        this.payload = atomicReference;
        this.name = str;
        this.handler = str2;
        this.callback = zzrVar;
        this.silent = z;
        this.owner = contextHolder;
    }
}
