/*
 * Packs many small deferred tasks into one Runnable: a fixed action code picks a branch of run(),
 * and three untyped slots carry that branch's arguments. The branches cover inventory and board
 * actions, billing query results, background work tracking and execution, crash report sending,
 * lifecycle catch-up, named actions with JSON arguments and network request callbacks. Before
 * run() executes, the creator must put objects of the types the chosen branch casts to into first,
 * second and third. A wrong type throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryChargingProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$StorageNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.net.CronetException;
import org.chromium.net.UrlResponseInfo;
import org.chromium.net.impl.zzx;
import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchRunnable2 implements Runnable {
  /**
   * Selects the branch of run(). Values 0 to 28 have their own case, and any other value takes the
   * default failure-callback branch.
   */
  public final int action;
  /**
   * The three slots are mutable and untyped, and each branch casts them to its own types.
   */
  public Object first;
  public Object second;
  public Object third;

  public DispatchRunnable2(Object first, Object second, Object third, int action) {
    this.action = action;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * Leaves all three slots null, so the caller must assign them before run() for any branch that
   * reads them.
   */
  public DispatchRunnable2(int action) {
    this.action = action;
  }

  // Same fields as the four-argument constructor, taken in another order.
  public DispatchRunnable2(Object second, Object third, Object first, int action, boolean reordered) {
    // The boolean only tells this overload apart from the four-argument one, and its value is
    // never read.
    this.action = action;
    this.second = second;
    this.third = third;
    this.first = first;
  }

  @Override
  public final void run() {
    // Both start null. Case 21 passes a null bundle to onCreate when there is no saved state, and
    // case 15 posts a null result when its call throws.
    Bundle bundle = null;
    Object obj = null;
    switch (this.action) {
      case 0:
        PetListAdapter petListAdapter = ((GuildClickListener) this.first).owner;
        BuildingRef buildingRef = (BuildingRef) this.third;
        // Everything below runs only when the inventory consume succeeds. Otherwise nothing
        // changes.
        if (((Inventory) this.second).tryConsume(117, 1)) {
          // Set the first free one of the three flag bits.
          int i = 0;
          while (true) {
            int[] iArr = GameTables.kinds;
            if (i < 3) {
              int i2 = buildingRef.extraFlags;
              // Example: with extraFlags 0b011, bits 0 and 1 are taken, so i reaches 2 and the
              // flags become 0b111. If all three bits are already set, the flags stay as they are,
              // but the board update and refresh below still run.
              if (((1 << i) & i2) == 0) {
                buildingRef.extraFlags = i2 | (1 << i);
                break;
              }
              i++;
            } else {
              break;
            }
          }
          BoardState boardState = BoardState.instance;
          boardState.markChanged(true);
          UApp uApp = UApp.instance;
          UApp.showMessage(uApp, "" + buildingRef.level, false);
          petListAdapter.notifyDataSetChanged();
          // onUpdate is optional, and null just skips the extra callback.
          Runnable runnable = petListAdapter.onUpdate;
          if (runnable != null) {
            runnable.run();
          }
        }
        return;
      case 1:
        PetListAdapter petListAdapter2 = ((GuildClickListener) this.first).owner;
        InventorySlot inventorySlot = (InventorySlot) this.second;
        DelegatingHolder delegatingHolder = inventorySlot.holder;
        BoardState boardState2 = BoardState.instance;
        BaseLevel baseLevel = boardState2.activeDialog;
        if (baseLevel != null) {
          // The refill needs all three conditions: an active dialog, an empty slot, and a
          // successful consume from the board's inventory.
          if (inventorySlot.item == null && BoardState.instance.inventory.tryConsume(270, 1)) {
            BuildingRef buildingRef2 = (BuildingRef) this.third;
            // Recomputes the derived stats before hp is copied, so the slot receives the current
            // value.
            buildingRef2.updateDerived(true);
            inventorySlot.hp = buildingRef2.derivedStats.hp;
            // Only a decoded value of 0 is replaced with 1. Any other value is left alone.
            if (delegatingHolder.getDecoded() == 0) {
              delegatingHolder.setEncoded(1);
            }
            boardState2.markChanged(true);
            petListAdapter2.notifyDataSetChanged();
            Runnable runnable2 = petListAdapter2.onUpdate;
            if (runnable2 != null) {
              runnable2.run();
            }
          }
        }
        return;
      case 2:
        BillingResponse billingStatus = (BillingResponse) this.second;
        int i3 = billingStatus.responseCode;
        PurchaseManager purchaseManager = (PurchaseManager) this.first;
        ArrayList arrayList = purchaseManager.pendingCallbacks;
        // The map is created lazily before the code check, so even a failed query leaves it
        // non-null.
        if (purchaseManager.productDetailsMap == null) {
          purchaseManager.productDetailsMap = new HashMap();
        }
        // Only code 0 stores products, keyed by productId. A later entry with the same id replaces
        // an earlier one.
        if (i3 == 0) {
          List<ProductInfo> list = (List) ((MultiTypeHolder) this.third).target;
          if (list != null && !list.isEmpty()) {
            for (ProductInfo productEntry : list) {
              purchaseManager.productDetailsMap.put(productEntry.productId, productEntry);
            }
          }
        }
        if (i3 == 0) {
          purchaseManager.lastSubsQueryTime = SystemClock.elapsedRealtime();
        } else {
          // On failure, a fixed negative time is stored instead of the current elapsedRealtime.
          purchaseManager.lastSubsQueryTime = -14400000L;
        }
        // The count never drops below zero. Example: a count of 1 becomes 0 and the waiting
        // callbacks fire. A count of 0 stays 0, and callbacks still fire if any are waiting.
        int i4 = purchaseManager.pendingQueryCount;
        if (i4 > 0) {
          i4--;
          purchaseManager.pendingQueryCount = i4;
        }
        if (i4 <= 0 && !arrayList.isEmpty()) {
          int size = arrayList.size();
          for (int i5 = 0; i5 < size; i5++) {
            ((QueryCallback) arrayList.get(i5)).onReady();
          }
          // The list is cleared after the loop, so each waiting callback fires once per drain.
          arrayList.clear();
        }
        return;
      case 3:
        // Cases 3 and 4 pass purchases on only for response code 0. They differ in the holder that
        // supplies the manager and in the last processPurchases flag.
        if (((BillingResponse) this.second).responseCode == 0) {
          PurchaseManager purchaseManager2 = (PurchaseManager) ((MultiRoleAdapter) this.first).object;
          List list2 = (List) this.third;
          Handler handler = PurchaseManager.mainHandler;
          purchaseManager2.processPurchases(list2, false, false);
        }
        return;
      case 4:
        if (((BillingResponse) this.second).responseCode == 0) {
          PurchaseManager purchaseManager3 = (PurchaseManager) ((MultiTypeHolder) this.first).target;
          List list3 = (List) this.third;
          Handler handler2 = PurchaseManager.mainHandler;
          purchaseManager3.processPurchases(list3, false, true);
        }
        return;
      case 5:
        List list4 = (List) this.third;
        PurchaseManager purchaseManager4 = (PurchaseManager) this.first;
        int i6 = ((BillingResponse) this.second).responseCode;
        // Code 0 with purchases processes them. Code 0 with an empty or null list, or code 7,
        // re-queries instead. Codes 1, 5 and any other nonzero code do nothing more here.
        if (i6 != 0) {
          if (i6 != 1 && i6 != 5 && i6 == 7) {
            purchaseManager4.queryPurchases();
          }
        } else if (list4 == null || list4.isEmpty()) {
          purchaseManager4.queryPurchases();
        } else {
          purchaseManager4.processPurchases(list4, true, false);
        }
        // On every path the query time is refreshed and launchingFlow is cleared.
        purchaseManager4.lastInAppQueryTime = SystemClock.elapsedRealtime();
        purchaseManager4.launchingFlow = false;
        return;
      case 6:
        BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.first;
        Context context = (Context) this.third;
        Intent intent = (Intent) this.second;
        try {
          // Each flag defaults to false when the extra is absent, so a missing key disables that
          // proxy receiver.
          boolean booleanExtra = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
          boolean booleanExtra2 = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
          boolean booleanExtra3 = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
          boolean booleanExtra4 = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
          Logger2.getInstance().logDebug(ConstraintProxyUpdateReceiver.TAG, "Updating proxies: BatteryNotLowProxy enabled (" + booleanExtra + "), BatteryChargingProxy enabled (" + booleanExtra2 + "), StorageNotLowProxy (" + booleanExtra3 + "), NetworkStateProxy enabled (" + booleanExtra4 + ")");
          ComponentToggle.setComponentEnabled(context, ConstraintProxy$BatteryNotLowProxy.class, booleanExtra);
          ComponentToggle.setComponentEnabled(context, ConstraintProxy$BatteryChargingProxy.class, booleanExtra2);
          ComponentToggle.setComponentEnabled(context, ConstraintProxy$StorageNotLowProxy.class, booleanExtra3);
          ComponentToggle.setComponentEnabled(context, ConstraintProxy$NetworkStateProxy.class, booleanExtra4);
          return;
        } finally {
          // finish() runs in finally, so the async broadcast is completed even if logging or a
          // component toggle throws.
          pendingResult.finish();
        }
      case 7:
        Actor actor = (Actor) this.second;
        // Bit 2048 is set on the target before applyAttack runs, so the attack already sees it.
        // The view is redrawn afterwards.
        actor.flags |= 2048;
        BoardController boardController = (BoardController) this.first;
        boardController.applyAttack(1, (Actor) this.third, actor, null, null, 0);
        boardController.view.invalidate();
        return;
      case 8:
        DungeonClickListener dungeonClickListener = (DungeonClickListener) this.first;
        dungeonClickListener.dungeon.toggleItemMark((FamiliarGroup) this.second, (Item2) this.third);
        return;
      case 9:
        VariantHolder variantHolder = (VariantHolder) this.second;
        // Adds one quest card to the holder's view group for each pending quest. The list is then
        // cleared so the same quests are not added again on a later run.
        ArrayList arrayList2 = (ArrayList) variantHolder.tertiary;
        int size2 = arrayList2.size();
        for (int i7 = 0; i7 < size2; i7++) {
          Quest quest = (Quest) arrayList2.get(i7);
          BasePage basePage = (Pages.PageQuestArchive) this.first;
          GuildScreen.addQuestCard(basePage.activity, null, basePage, (LayoutInflater) this.third, basePage.density, (ViewGroup) variantHolder.secondary, quest, null, false, true, null, true, false);
        }
        arrayList2.clear();
        return;
      // Cases 10, 11 and 12 run the same steps: the action runs first, then the seek bar item is
      // refreshed to show its result.
      case 10:
        ((PrefsActionTask) this.second).run();
        ((PrefsActivity) this.first).refreshItem((SeekBarItem) this.third);
        return;
      case 11:
        ((PrefsActionTask) this.second).run();
        ((PrefsActivity) this.first).refreshItem((SeekBarItem) this.third);
        return;
      case 12:
        ((PrefsActionTask) this.second).run();
        ((PrefsActivity) this.first).refreshItem((SeekBarItem) this.third);
        return;
      case 13:
        // Stays true when the result can't be read.
        boolean z2 = true;
        try {
          // get() blocks this thread until the task has a result.
          z2 = (Boolean) ((TaskHolder) this.first).get();
        } catch (InterruptedException | ExecutionException unused) {
        }
        ((WorkProcessor) this.second).onExecuted((String) this.third, z2);
        return;
      case 14:
        // Sends the report and resets the shared counter to 0. It then blocks this worker thread
        // for a delay that grows with the attempt count.
        Object[] formatArgs = new Object[1];
        ReportQueue reportQueue = (ReportQueue) this.first;
        CrashReport report = (CrashReport) this.second;
        reportQueue.sendReport(report, (CompletionListener) this.third);
        ((AtomicInteger) reportQueue.state.counter).set(0);
        // The base interval is milliseconds per report. The delay is base raised to the attempt
        // count times that interval, capped at one hour. Example: 10 per minute gives 6000 ms, and
        // with base 2 and 3 attempts the delay is 48000 ms.
        double d = 60000.0 / reportQueue.ratePerMinute;
        double min = Math.min(3600000.0d, Math.pow(reportQueue.base, reportQueue.attemptCount()) * d);
        StringBuilder builder = new StringBuilder("Delay for: ");
        Locale locale = Locale.US;
        formatArgs[0] = min / 1000.0d;
        String message = builder.append(String.format(locale, "", formatArgs)).append(" s for report: ").append(report.reportId).toString();
        // Level 3 is Log.DEBUG. The message is always built, but it is only written when debug
        // logging is enabled for that tag.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
          Log.d("FirebaseCrashlytics", message, null);
        }
        try {
          Thread.sleep((long) min);
          return;
        } catch (InterruptedException unused2) {
          return;
        }
      case 15:
        try {
          // Runs the call on this thread and posts its result to the handler's thread. If the call
          // throws, null is posted instead.
          obj = ((BackgroundCall) this.second).call();
        } catch (Exception unused3) {
        }
        ((Handler) this.first).post(new SequentialExecutorWorker((CallbackConsumer) this.third, 18, obj));
        return;
      case 16:
        ((WorkRunner) this.second).processor.start((VariantHolder) this.first, (String) this.third);
        return;
      case 17:
        // Looks up the spec by id. Only a spec that exists and has constraints is tracked.
        WorkSpec workSpec = ((WorkSpecQueries) ((WorkDatabase) this.second).workSpecDao()).getWorkSpec((String) this.third);
        if (workSpec != null && workSpec.hasConstraints()) {
          // The id map, the tracked list and the tracker are updated together under the
          // scheduler's lock. The tracker receives the whole list each time, not just the new
          // spec.
          synchronized (((TrackedWorkScheduler) this.first).lock) {
            ((TrackedWorkScheduler) this.first).workSpecsById.put((String) this.third, workSpec);
            ((TrackedWorkScheduler) this.first).trackedSpecs.add(workSpec);
            TrackedWorkScheduler scheduler = (TrackedWorkScheduler) this.first;
            scheduler.tracker.replace(scheduler.trackedSpecs);
          }
        }
        return;
      case 18:
        // Waits for the first future and then starts the worker, passing the worker's future to
        // taskHolder. Any throwable, including a failure of the first future, is stored on
        // taskHolder instead of propagating.
        TaskHolder taskHolder = (TaskHolder) this.third;
        WorkExecution workExecution = (WorkExecution) this.first;
        try {
          ((TaskHolder) this.second).get();
          Logger2 logger2 = Logger2.getInstance();
          String str = WorkExecution.TAG;
          logger2.logDebug(str, "Starting work for " + workExecution.spec.workerClassName);
          taskHolder.setFuture(workExecution.innerFuture = workExecution.worker.startWork());
          return;
        } catch (Throwable th) {
          taskHolder.setException(th);
          return;
        }
      case 19:
        String str2 = (String) this.third;
        WorkExecution workExecution2 = (WorkExecution) this.first;
        try {
          try {
            // Only a non-null result is stored. A null result is logged as a failure, cancellation
            // is logged at info level, and other failures are logged at error level.
            WorkResult workResult = (WorkResult) ((TaskHolder) this.second).get();
            if (workResult == null) {
              Logger2.getInstance().logError(WorkExecution.TAG, workExecution2.spec.workerClassName + " returned a null result. Treating it as a failure.");
              return;
            }
            Logger2.getInstance().logDebug(WorkExecution.TAG, String.format("%s returned a %s result.", workExecution2.spec.workerClassName, workResult));
            workExecution2.result = workResult;
            return;
          } catch (CancellationException e) {
            Logger2.getInstance().logInfo(WorkExecution.TAG, str2 + " was cancelled", e);
            return;
          } catch (InterruptedException | ExecutionException e2) {
            Logger2.getInstance().logError(WorkExecution.TAG, str2 + " failed because it threw an exception/error", e2);
            return;
          }
        } finally {
          // onWorkFinished runs in finally, so it is called on every path, including each early
          // return.
          workExecution2.onWorkFinished();
        }
      case 20:
        HsdpClient hsdpClient = (HsdpClient) this.second;
        Bundle bundle2 = (Bundle) this.third;
        HsdpCallback hsdpCallback = (HsdpCallback) this.first;
        try {
          HsdpService service = (HsdpService) hsdpClient.connection.service;
          // With no bound service, nothing is sent and nothing is logged.
          if (service != null) {
            // Sends the bundle and the callback binder to the service's endSession call.
            BinderProxy proxy = (HsdpServiceProxy) service;
            Parcel parcel = proxy.obtainData();
            int flag = ParcelCompat.flag;
            // The 1 written before the bundle is the non-null marker that the reading side expects
            // ahead of a Parcelable.
            parcel.writeInt(1);
            bundle2.writeToParcel(parcel, 0);
            parcel.writeStrongBinder(hsdpCallback);
            proxy.transact(parcel, 4);
          }
          return;
        } catch (DeadObjectException e3) {
          Log.e("HsdpClientImpl", "hsdpService is dead", e3);
          return;
        } catch (RemoteException e4) {
          Log.e("HsdpClientImpl", "Failed to call hsdpService.endSession", e4);
          return;
        }
      case 21:
        LifecycleListener listener = (LifecycleListener) this.second;
        MenuBuilder menuBuilder = (MenuBuilder) this.first;
        // Brings the listener up to the state already reached.
        if (menuBuilder.lifecycleState > 0) {
          Bundle bundle3 = (Bundle) menuBuilder.savedState;
          if (bundle3 != null) {
            // The listener's saved bundle is looked up under the key held in third. With no saved
            // state, onCreate receives null.
            bundle = bundle3.getBundle((String) this.third);
            obj = bundle;
          }
          listener.onCreate(bundle);
        }
        // Example: lifecycleState 3 calls onCreate, onStart and onResume but not onActive. State 1
        // calls only onCreate, and state 0 calls nothing.
        if (menuBuilder.lifecycleState >= 2) {
          listener.onStart();
        }
        if (menuBuilder.lifecycleState >= 3) {
          listener.onResume();
        }
        if (menuBuilder.lifecycleState >= 4) {
          listener.onActive();
        }
        return;
      case 22:
        HpoaClientImpl hpoaClient = (HpoaClientImpl) ((HpoaClient) ((HsdpForwardingCallback) this.second).session.provider.get());
        String str3 = (String) this.third;
        Activity activity = (Activity) this.first;
        // The size comes from the activity passed in, while the package name and window token come
        // from the client's own activity.
        int t = DisplayUtils.getWidth(activity);
        int s = DisplayUtils.getHeight(activity);
        Activity activity2 = hpoaClient.activity;
        String packageName = activity2.getPackageName();
        IBinder windowToken = activity2.getWindow().getDecorView().getWindowToken();
        // A null token means the decor view is not attached to a window yet, so the UI is not
        // shown.
        if (windowToken == null) {
          Log.e("HpoaClientImpl", "Window token is null, cannot show HPOA UI.");
          return;
        } else {
          hpoaClient.showUi(str3, packageName, windowToken, t, s);
          return;
        }
      case 23:
        String str4 = (String) this.second;
        // TextUtils.isEmpty also covers null, so a missing action name is logged and dropped.
        if (TextUtils.isEmpty(str4)) {
          Log.d("UserMessagingPlatform", "Error on action: empty action name");
          return;
        }
        String str5 = (String) this.third;
        String lowerCase = str4.toLowerCase();
        JSONObject jSONObject = new JSONObject();
        // The arguments default to an empty JSON object. Arguments that fail to parse end the
        // action before any handler is tried.
        if (!TextUtils.isEmpty(str5)) {
          try {
            jSONObject = new JSONObject(str5);
          } catch (JSONException unused4) {
            Log.d("UserMessagingPlatform", "Action[" + lowerCase + "]: failed to parse args: " + str5);
            return;
          }
        }
        ActionHandler[] actionHandlers = (ActionHandler[]) this.first;
        Log.d("UserMessagingPlatform", "Action[" + lowerCase + "]: " + jSONObject.toString());
        // Handlers are tried in array order, each on its own executor, and this thread blocks on
        // each result. The first handler to return true ends the loop, while false or a failure
        // moves on to the next one.
        for (ActionHandler actionHandler : actionHandlers) {
          ActionCallable actionCallable = new ActionCallable(actionHandler, lowerCase, jSONObject, 2);
          FutureTask futureTask = new FutureTask(actionCallable);
          actionHandler.executor().execute(futureTask);
          try {
            if (((Boolean) futureTask.get()).booleanValue()) {
              return;
            }
          } catch (ExecutionException e5) {
            Log.d("UserMessagingPlatform", StringHelper.concat("Failed to run Action[", lowerCase, "]: "), e5.getCause());
          } catch (InterruptedException e6) {
            Log.d("UserMessagingPlatform", "Thread interrupted for Action[" + lowerCase + "]: ", e6);
          }
        }
        return;
      case 24:
        BillingConnection.handlePurchaseQuery((BillingConnection) this.second, (MultiRoleAdapter) this.third, (PurchaseManager) this.first);
        return;
      case 25:
        BillingConnection.handleRequest((BillingConnection) this.second, (RequestParams) this.third, (ResponseListener) this.first);
        return;
      case 26:
        // Wraps the upload callback in a trace section named after third. A throwable from the
        // callback itself is reported to the request as a failure instead of propagating.
        TraceSections.begin("" + ((String) this.third) + " running callback");
        CallbackTarget callbackTarget = (CallbackTarget) this.second;
        UploadCallback uploadCallback = (UploadCallback) this.first;
        try {
          UrlRequestState owner = ((CronetUploadSink) callbackTarget).owner;
          try {
            uploadCallback.execute();
          } catch (Throwable th2) {
            owner.failWith(new zzx("Exception received from UploadDataProvider", th2));
          }
        } catch (Throwable th3) {
          try {
            Trace.endSection();
          } catch (Throwable th4) {
            th3.addSuppressed(th4);
          }
          throw th3;
        }
        Trace.endSection();
        return;
      case 27:
        BillingConnection.handleRequestWithListener((BillingConnection) this.second, (RequestParams) this.third, (ResultListener) this.first);
        return;
      case 28:
        UrlRequestState urlRequestState = (UrlRequestState) this.second;
        String str6 = (String) this.third;
        UrlResponseHeaders urlResponseHeaders = (UrlResponseHeaders) this.first;
        // Resolves the redirect location against the current URL. Example: "../b" against "/x/y/z"
        // gives "/x/b". The result is recorded as pending and appended to the URL chain.
        String uri = URI.create(urlRequestState.currentUrl).resolve(str6).toString();
        urlRequestState.pendingRedirectUrl = uri;
        urlRequestState.urlChain.add(uri);
        urlRequestState.transitionState(2, 3, new UiRunnable(urlRequestState, 9, urlResponseHeaders));
        return;
      default:
        // Any action code not listed above lands here. The failure is reported to the user
        // callback, and cleanup and the active-request decrement still run even if that callback
        // threw.
        UrlRequestCallbackAdapter urlRequestCallbackAdapter = (UrlRequestCallbackAdapter) this.second;
        UrlResponseInfo urlResponseInfo = (UrlResponseInfo) this.third;
        CronetException cronetException = (CronetException) this.first;
        try {
          urlRequestCallbackAdapter.callback.onFailed(urlRequestCallbackAdapter.request, urlResponseInfo, cronetException);
        } catch (Exception e7) {
          UrlRequestState.reportCallbackError(urlRequestCallbackAdapter.request, "onFailed", e7);
        }
        urlRequestCallbackAdapter.cleanup();
        urlRequestCallbackAdapter.request.engine.activeRequestCount.decrementAndGet();
        return;
    }
  }
}
