/*
 * One class plays many unrelated callback roles, chosen by kind and backed by the untyped target
 * object. Most methods cast target to the type their role expects, so a method may only be called
 * on an instance built for that role. The int constructor builds its own target for several kinds
 * (a composite schema source, a main-looper Handler, a CollectionMap, an access-ordered
 * LinkedHashMap or a composite message factory), while the other constructors wrap a passed
 * writer, config, crash context or thread factory. onResult and onInsetsChanged switch on kind
 * between two target types.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.AboutActivity;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMapView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;

public class MultiTypeHolder implements ResultCallback, InsetsListener, MenuHoverListener, OnMapChangeListener, EditorLaunchListener, TaskContinuation, ListenerRegistry, CompletionCallback, ScriptEvaluator, PurchasesListener, AdLoadCallback, WebViewStartUpConfigBoundaryInterface {
    /**
     * Role selector; only the int constructor, onResult and onInsetsChanged branch on it, and
     * every other method assumes target already has the matching type.
     */
    public final int kind;
    public Object target;
    /**
     * Created on the first getInstance call through the (int, boolean) constructor, which leaves
     * target null.
     */
    public static MultiTypeHolder instance = null;
    public static final RootTelemetryConfiguration defaultConfig = new RootTelemetryConfiguration(0, 0, 0, false, false);
    public static final BasicMessageInfoFactory fallback = new BasicMessageInfoFactory(1);
    /**
     * Placed after EmptyString.instance inside the CompositeSchemaSource that kind 2 builds.
     */
    public static final SizedMessageFactory pool = new SizedMessageFactory(20);

    public MultiTypeHolder(int i) {
        this.kind = i;
        if (i == 2) {
            int i2 = ConstantsHolder.value;
            CompositeSchemaSource compositeSchemaSource = new CompositeSchemaSource(12, new SchemaSource[]{EmptyString.instance, pool});
            Charset charset = InternalCharsets.UTF8;
            this.target = compositeSchemaSource;
            return;
        }
        // Remaining kinds in order: 11 builds a Handler, 16 a CollectionMap, 17 an access-ordered
        // map, and every other kind the composite message factory.
        if (i != 11) {
            if (i != 16) {
                if (i != 17) {
                    SchemaRegistry schemaRegistry = SchemaRegistry.instance;
                    MessageInfoFactory messageInfoFactory = fallback;
                    try {
                        // DescriptorMessageInfoFactory is looked up by reflection; if the class or
                        // method is absent or the call fails, the exception is swallowed and
                        // fallback is kept.
                        messageInfoFactory = (MessageInfoFactory) Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance", null).invoke(null, null);
                    } catch (Exception e) {
                    }
                    CompositeMessageFactory compositeMessageFactory = new CompositeMessageFactory();
                    // BasicMessageInfoFactory.instance is listed first, then the reflected or
                    // fallback factory.
                    compositeMessageFactory.factories = new MessageInfoFactory[]{BasicMessageInfoFactory.instance, messageInfoFactory};
                    Charset charset2 = DatastoreCharsets.UTF8;
                    this.target = compositeMessageFactory;
                    return;
                }
                // accessOrder true makes iteration run from the least to the most recently
                // accessed entry, and get counts as an access.
                this.target = new LinkedHashMap(0, 0.75f, true);
                return;
            }
            this.target = CollectionMap.create();
            return;
        }
        // Asynchronous handler on the main looper
        Looper mainLooper = Looper.getMainLooper();
        Handler handler;
        // API 28 and newer use HandlerApi28.createAsync; older versions reach the non-public
        // Handler(Looper, Callback, boolean) constructor by reflection with async set to true.
        if (Build.VERSION.SDK_INT >= 28) {
            handler = HandlerApi28.createAsync(mainLooper);
        } else {
            try {
                Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                handler = (Handler) Handler.class.getDeclaredConstructor(parameterTypes).newInstance(mainLooper, null, Boolean.TRUE);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                // If that constructor can't be reached, a warning is logged and a plain Handler on
                // the main looper is used, which is not asynchronous.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                handler = new Handler(mainLooper);
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the constructor are rethrown unwrapped: runtime
                // exceptions and errors directly, checked ones through sneakyThrow; throw null is
                // only reached if that returns.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                ExceptionUtil.sneakyThrow(cause);
                throw null;
            }
        }
        this.target = handler;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized MultiTypeHolder getInstance() {
        try {
            if (instance == null) {
                instance = new MultiTypeHolder(0, false);
            }
        } catch (Throwable th) {
            throw th;
        }
        return instance;
    }

    public static MultiTypeHolder ofKind(int i) {
        // Kind 22 wraps IdRequirement.of applied to i random bytes; ofKind(16), for example, draws
        // 16 bytes.
        return new MultiTypeHolder(22, IdRequirement.of(SecureRandomUtil.randomBytes(i)));
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Removes only the callbacks posted with menuModel as token, which is the delayed task
     * onItemHoverEnter schedules for that menu.
     */
    @Override
    public void onItemHoverExit(MenuModel menuModel, MenuItem menuItem) {
        ((CascadingPopup) this.target).handler.removeCallbacksAndMessages(menuModel);
    }

    @Override
    public void close() {
    }

    @Override
    public void onPurchasesUpdated(BillingResponse purchaseResult, List list) {
        // The purchase result and list are handed to PurchaseManager.mainHandler inside a
        // DispatchRunnable2 rather than handled on the calling thread.
        PurchaseManager.mainHandler.post(new DispatchRunnable2(this, purchaseResult, list, 4));
    }

    @Override
    public void onEditorRequested(int i, int i2, int i3, String str, String str2, boolean z, int[] iArr) {
        // target must be an MA instance; the type, width, height, names, flag and optional pixel
        // array become extras on an intent for GA.
        MA mapsActivity = (MA) this.target;
        // creatingPuzzle is set before the editor activity starts; the bitmap extra is added only
        // when pixels are supplied.
        mapsActivity.creatingPuzzle = true;
        Intent intent = new Intent(mapsActivity, GA.class);
        intent.putExtra("com.mimeno.jcross.edit_mode", true);
        intent.putExtra("com.mimeno.jcross.edit_type", i);
        intent.putExtra("com.mimeno.jcross.edit_w", i2);
        intent.putExtra("com.mimeno.jcross.edit_h", i3);
        intent.putExtra("com.mimeno.jcross.edit_name", str);
        intent.putExtra("com.mimeno.jcross.edit_engname", str2);
        intent.putExtra("com.mimeno.jcross.edit_engsecondname", z);
        if (iArr != null) {
            intent.putExtra("com.mimeno.jcross.edit_import_bmp", iArr);
        }
        mapsActivity.startActivity(intent);
    }

    /**
     * The publish flow's account/session change (kind 8) is the session panel's result.
     */
    @Override
    public void onChanged(boolean reload) {
        onResult(reload);
    }

    @Override
    public void onResult(boolean z) {
        // Kind 8 expects an ActionClickListener target and every other kind a
        // TournamentCheckListener; a false result does nothing in either case.
        switch (this.kind) {
            case 8:
                // ActionClickListener 5 (the comments panel's login): its panel is a CommentDialogs.CommentDialog
                ActionClickListener callbackPair = (ActionClickListener) this.target;
                CommentDialogs.CommentDialog sessionPanel = (CommentDialogs.CommentDialog) callbackPair.second;
                if (z) {
                    ((DispatchRunnable) callbackPair.first).run();
                    // After the first runnable runs, the panel takes the current session name and
                    // refreshList(true) reloads it.
                    sessionPanel.userName = HermeticOverrides.getSessionName();
                    sessionPanel.refreshList(true);
                    break;
                }
                break;
            default:
                TournamentCheckListener tournamentToggle = (TournamentCheckListener) this.target;
                if (z) {
                    // suppressEvents is true only for the duration of setChecked(true), bracketing
                    // the programmatic change to the checkbox.
                    tournamentToggle.suppressEvents = true;
                    tournamentToggle.checkBox.setChecked(true);
                    tournamentToggle.suppressEvents = false;
                    // Once the box is checked, GUILD_TOURNAMENT is stored as true and the board
                    // mode is set to 0.
                    UApp.instance.putBoolean("GUILD_TOURNAMENT", true);
                    BoardState.instance.setMode(0);
                    break;
                }
                break;
        }
    }

    @Override
    public boolean matches(Object obj) {
        // Two RangeNodes match when both start and end are equal; no other field is compared.
        return ((RangeNode) obj).start == ((RangeNode) this.target).start && ((RangeNode) obj).end == ((RangeNode) this.target).end;
    }

    /**
     * This and the two neighbouring startup getters return StartUpConfig fields as they are,
     * without copying.
     */
    @Override
    public Executor getBackgroundExecutor() {
        return ((StartUpConfig) this.target).backgroundExecutor;
    }

    @Override
    public Set getProfileNamesToLoad() {
        return ((StartUpConfig) this.target).profileNames;
    }

    @Override
    public void onItemHoverEnter(MenuModel menuModel, MenuEntry menuEntry) {
        CascadingPopup cascadingPopup = (CascadingPopup) this.target;
        Handler handler = cascadingPopup.handler;
        // The null token cancels every pending hover task for every menu before a new one is
        // considered.
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = cascadingPopup.shownMenus;
        int iIndexOf = -1;
        int i = 0;
        // Linear search for the ShownMenu whose menu is menuModel; if that menu isn't shown,
        // nothing is scheduled.
        while (true) {
            if (i >= arrayList.size()) {
                break;
            }
            if (menuModel == ((ShownMenu) arrayList.get(i)).menu) {
                iIndexOf = i;
                break;
            }
            i++;
        }
        if (iIndexOf == -1) {
            return;
        }
        // The task receives the next shown menu, or null when this one is last, and runs 200 ms
        // later with menuModel as token so onItemHoverExit can cancel it. Example: hovering index
        // 0 of two shown menus passes the one at index 1.
        handler.postAtTime(new TaskRunner(this, iIndexOf + 1 < arrayList.size() ? (ShownMenu) arrayList.get(iIndexOf + 1) : null, menuEntry, menuModel, 1), menuModel, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public Result evaluate(String str) {
        // The ScriptCall runs synchronously on the calling thread; its value completes the
        // WeakOwnerFuture, or a thrown exception fails it, and the future is returned in both
        // cases.
        FutureCompleter completer = new FutureCompleter();
        completer.cancellationFuture = new CancellationFuture();
        WeakOwnerFuture weakOwnerFuture = new WeakOwnerFuture(completer);
        completer.future = weakOwnerFuture;
        completer.tag = MathUtil2.class;
        try {
            completer.set(((ScriptCall) this.target).call());
            completer.tag = "evaluateJavascript Future";
        } catch (Exception e) {
            weakOwnerFuture.delegate.setException(e);
        }
        return weakOwnerFuture;
    }

    @Override
    public void addCancelListener(Executor executor, CancelListener cancelListener) {
    }

    @Override
    public void addResultListener(Executor executor, ResultListener resultListener) {
        // Nothing is stored: the listener is run once on the given executor, wrapped in a
        // ListenerRunnable.
        executor.execute(new ListenerRunnable(this, 8, resultListener));
    }

    @Override
    public Task then(Object obj) {
        AppSettings appSettings = (AppSettings) obj;
        CrashController crashController = ((CrashContext) this.target).controller;
        // Null settings log a warning and resolve to a completed null result instead of a failed
        // task.
        if (appSettings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null);
            return SharedUtils.forResult(null);
        }
        ReportFilter reportFilter = CrashController.defaultFilter;
        // The returned task completes when both the pending flush and the upload on the work
        // queue's executor have completed.
        return SharedUtils.whenAll((List) Arrays.asList(new Task[]{crashController.flushPending(), crashController.uploader.upload(null, (QueueExecutor) crashController.workQueue.executor)}));
    }

    public void hideKeyboard() {
        View view = (View) this.target;
        // A null view is skipped; otherwise the view's window token tells the input method service
        // which window's soft keyboard to hide.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onInsetsChanged(int i, boolean z) {
        // Kind 3 pads an AboutActivity; every other kind treats target as a GuildScreen.
        switch (this.kind) {
            case 3:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                float f = aboutActivity.getResources().getDisplayMetrics().density;
                // Keep at least 20dp of bottom padding
                int i2 = Math.max(i, (int) (20.0f * f));
                // Example: density 2.0 and an inset of 24 px give max(24, 40) = 40 px of bottom
                // padding.
                aboutActivity.findViewById(R.id.scrollContentHolder).setPadding(0, 0, 0, i2);
                break;
            default:
                GuildScreen guildScreen = (GuildScreen) this.target;
                // The inset and flag are saved on the screen first because the dungeon view is fed
                // from those saved fields; lastSoundId holds the inset here.
                guildScreen.lastSoundId = i;
                guildScreen.scrollPending = z;
                GuildMapView guildMapView = guildScreen.mapView;
                // Map and dungeon views may be null, and each is updated only when present.
                if (guildMapView != null) {
                    guildMapView.setBottomInset(i);
                }
                DungameView dungameView = guildScreen.dungeonView;
                if (dungameView != null) {
                    int inset = guildScreen.lastSoundId;
                    boolean pending = guildScreen.scrollPending;
                    dungameView.bottomInset = inset;
                    dungameView.bottomInsetPending = pending;
                    dungameView.applyInsets();
                }
                View viewFindViewById = guildScreen.rootView.findViewById(R.id.naviBottomPad);
                ViewGroup.LayoutParams layoutParams = viewFindViewById.getLayoutParams();
                // Layout is requested only when the pad height actually changes, so repeated equal
                // insets cause no extra pass.
                if (layoutParams.height != i) {
                    layoutParams.height = i;
                    viewFindViewById.requestLayout();
                }
                if (guildScreen.hasPage()) {
                    // the open page keeps its content above the navigation bar
                    BasePage page = guildScreen.currentPageEntry().page;
                    if (page.root != null) {
                        page.root.setPadding(page.root.getPaddingLeft(), page.root.getPaddingTop(), page.root.getPaddingRight(), i);
                    }
                    // onLayout runs even when the page has no root view.
                    page.onLayout();
                    break;
                }
                break;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Failure handling is posted as a DeferredTask holding this object to the handler of the
        // UApp stored in the DispatchRunnable target.
        loadAdError.getMessage();
        ((UApp) ((DispatchRunnable) this.target).target).handler.post(new DeferredTask(6, this));
    }

    /**
     * The loaded object is cast to InterstitialAd and posted with this holder to the same handler
     * inside a SequentialExecutorWorker.
     */
    @Override
    public void onAdLoaded(Object obj) {
        ((UApp) ((DispatchRunnable) this.target).target).handler.post(new SequentialExecutorWorker(22, this, (InterstitialAd) obj, false));
    }

    @Override
    public void onSuccess(Object obj) {
        // The received Intent is started for result with request code 9101; any exception from the
        // launch is swallowed.
        Intent intent = (Intent) obj;
        try {
            ((SignInHelper) this.target).activity.startActivityForResult(intent, 9101);
        } catch (Exception e) {
        }
    }

    @Override
    public void onComplete2() {
        TypewriterHost typewriterHost = (TypewriterHost) this.target;
        // Hands the stored text to the view's typewriter display when completion fires.
        typewriterHost.textView.setTypeWriteText(typewriterHost.text);
    }

    /**
     * The work is posted to the host's handler as a DeferredTask rather than run inline.
     */
    public void scheduleUpdate() {
        ((ScreenController) this.target).host.handler.post(new DeferredTask(9, this));
    }

    public void putAllValues(Object obj, Object... objArr) {
        // Adds every value under key obj to the CollectionMap target, reusing its collection for
        // the key if one exists.
        Iterable iterableAsList = Arrays.asList(objArr);
        CollectionMap collectionMap = (CollectionMap) this.target;
        // A null key throws before anything is added, listing all values. Example:
        // putAllValues(null, 1, 2) fails with "null key in entry: null=[1, 2]".
        if (obj == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            boolean first = true;
            Iterator it = iterableAsList.iterator();
            while (it.hasNext()) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(it.next());
                first = false;
            }
            sb.append(']');
            throw new NullPointerException("null key in entry: null=" + sb.toString());
        }
        Collection collection = (Collection) collectionMap.get(obj);
        // Each value passes checkEntryNotNull just before it is appended to the existing
        // collection.
        if (collection != null) {
            for (Object obj2 : iterableAsList) {
                EntryChecks.checkEntryNotNull(obj, obj2);
                collection.add(obj2);
            }
            return;
        }
        Iterator it2 = iterableAsList.iterator();
        // A new ValueCollection is created and put only when at least one value is given, so this
        // method never adds an empty collection.
        if (it2.hasNext()) {
            ValueCollection valueCollection = ValueCollection.create();
            while (it2.hasNext()) {
                Object next = it2.next();
                EntryChecks.checkEntryNotNull(obj, next);
                valueCollection.add(next);
            }
            collectionMap.put(obj, valueCollection);
        }
    }

    @Override
    public boolean shouldRunUiThreadStartUpTasks() {
        return ((StartUpConfig) this.target).runUiTasks;
    }

    public void writeMessageField(int i, Object obj, MessageSchema messageSchema) throws IOException {
        // target is the writer passed to the CodedOutputWriter constructor.
        CodedOutputWriter writer = (CodedOutputWriter) this.target;
        androidx.datastore.preferences.protobuf.a message = (androidx.datastore.preferences.protobuf.a) obj;
        // Group start and end tags around the message
        writer.writeTag(i, 3);
        // The nested message is written through writer.wrapper, which that constructor set to this
        // holder, so nested fields come back through these methods.
        messageSchema.writeTo(message, writer.wrapper);
        writer.writeTag(i, 4);
    }

    public MultiTypeHolder(CodedOutputWriter writer) {
        this.kind = 7;
        Charset charset = DatastoreCharsets.UTF8;
        this.target = writer;
        // Links both ways: the writer's wrapper points back at this holder.
        writer.wrapper = this;
    }

    /**
     * Generic form: the caller supplies both the role and the target.
     */
    public MultiTypeHolder(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    public MultiTypeHolder(SourceConfig sourceConfig) {
        this.kind = 12;
        this.target = new ConfigAdapter(sourceConfig);
    }

    public MultiTypeHolder(CrashContext crashContext, String str) {
        this.kind = 9;
        this.target = crashContext;
    }

    public MultiTypeHolder(NamedThreadFactory2 namedThreadFactory2) {
        this.kind = 24;
        // Cached pool: no core threads, unbounded maximum, idle threads end after 60 seconds, and
        // the SynchronousQueue hands each task straight to a thread, creating one when none is
        // idle.
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), namedThreadFactory2);
    }

    /**
     * Leaves target null; getInstance builds its singleton this way.
     */
    public MultiTypeHolder(int i, boolean z) {
        this.kind = i;
    }
}
