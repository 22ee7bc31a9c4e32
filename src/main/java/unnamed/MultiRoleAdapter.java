/*
 * Acts as one adapter whose role depends on the kind code and on the target held in the field
 * object: menu, sync, purchase and selection callbacks, a protobuf group and message writer, a
 * crypto engine source, an atomic session slot, a crash handler, and WebView message and start-up
 * listeners. Each instance method casts object to the one type its role needs, so calling a method
 * meant for another role fails with ClassCastException. The kind-only constructor builds a default
 * target for a few kinds, the two-argument constructor accepts any target, and two further
 * constructors bind a delegate or an encoder. Static helpers create and check the WorkManager
 * tables and print a logging error line.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.UApp;

import java.lang.reflect.InvocationHandler;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class implements every listener interface below, so a single instance can be registered
 * wherever any of them is expected; only the methods that match the target stored in object will
 * work on a given instance.
 */
public final class MultiRoleAdapter
        implements
        MenuPresenterCallback, PurchasesListener, SelectionListener, SyncStateListener, MatchPredicate, InstanceProvider, OnScreenSwitchListener, ConnectionFailureListener, OnMapChangeListener, AuthorClickHandler,
        WebMessageListenerBoundaryInterface, WebViewStartUpCallbackBoundaryInterface, EngineSource
{
    /**
     * Declared volatile, so a value written on one thread is seen by reads on any other thread
     * without extra locking.
     */
    public static volatile MultiRoleAdapter instance;

    /**
     * Fallback info factory used by the kind 1 constructor when the reflective lookup of the
     * descriptor-based factory fails.
     */
    public static final DefaultTagFormatter defaultWriter = new DefaultTagFormatter(1);
    /**
     * Second schema source placed after SchemaSources.standard in the kind 2 composite.
     */
    public static final DateTimeFormatter6 fallbackBuilder = new DateTimeFormatter6(3);
    public static final BoundingBox defaultHelper = new BoundingBox();
    /**
     * Role target: every instance method casts this to the type it expects, for example
     * ThreadPoolExecutor for the execute aliases or StateSlot for the session methods.
     */
    public Object object;
    /**
     * Final code chosen at construction; the kind constructor switches on it to build object, and
     * onSelected and onFlagsChanged switch on it to pick behaviour.
     */
    public final int kind;

    private void applyPrimaryFlags(boolean ignored, boolean force)
    {

    }

    private void applySecondaryFlags(boolean ignored, boolean force)
    {

    }

    /**
     * Builds the default target for kinds 1, 2, 7 and 12; kind 5 leaves object null, and any kind
     * not listed gets an empty CopyOnWriteArrayList.
     */
    public MultiRoleAdapter(int kind)
    {
        this.kind = kind;
        switch (kind)
        {
            case 1:
                Scanner scanner = Scanner.shared;
                InfoFactory factory;
                try {
                    // The factory is looked up by name at run time, so the class resolves without
                    // a compile-time dependency on it; any failure, including a missing class,
                    // drops to defaultWriter.
                    Class<?> cls = Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory");
                    factory = (InfoFactory) cls.getDeclaredMethod("getInstance").invoke(null);
                } catch (Exception unused) {
                    factory = defaultWriter;
                }
                // DefaultTagFormatter.primary sits at index 0 and the looked-up or fallback
                // factory at index 1 of the composite's array.
                InfoFactory[] readers = new InfoFactory[] {DefaultTagFormatter.primary, factory};
                CompositeInfoFactory composite = new CompositeInfoFactory();
                composite.factories = readers;
                Charset charset = EncodingDefaults.utf8;
                object = composite;
                break;
            case 2:
                int i = InternalDefaults.flag;
                SchemaSource[] sources = new SchemaSource[] {SchemaSources.standard, fallbackBuilder};
                CompositeSchemaSource combined = new CompositeSchemaSource(1, sources);
                object = combined;
                break;
            case 5:
                break;
            case 7:
                // Kind 7 holds an IndexedStore built with the argument 4.
                object = new IndexedStore(4);
                break;
            case 12:
                // Kind 12 holds a StateSlot starting at DefaultStates.initial; pushCandidate and
                // getCurrentSession read and swap this slot.
                object = new StateSlot(DefaultStates.initial);
                break;
            default:
                // Every other kind code, including ones never passed here, ends up with an empty
                // thread-safe list.
                object = new CopyOnWriteArrayList<>();
                break;
        }
    }

    /**
     * Stores any target as is; nothing checks that it fits kind, so a mismatch only shows up as a
     * ClassCastException when a role method runs.
     */
    public MultiRoleAdapter(int kind, Object object)
    {
        this.kind = kind;
        this.object = object;
    }

    /**
     * Fixes the kind to 21 and keeps the adapter's delegate, cast to DelegateTarget, so a delegate
     * of another type fails here rather than later.
     */
    public MultiRoleAdapter(DelegatingAdapter adapter) {
        kind = 21;
        object = (DelegateTarget) adapter.delegate;
    }

    /**
     * Fixes the kind to 8 and registers this adapter as the encoder's outputWriter, so nested
     * messages written through writeGroup come back through this same instance.
     */
    public MultiRoleAdapter(CodedOutput encoder) {
        kind = 8;
        Charset charset = EncodingDefaults.utf8;
        object = encoder;
        encoder.outputWriter = this;
    }

    /**
     * The only real dispatch path: object must be a ThreadPoolExecutor, which the kind constructor
     * never creates, so such an instance must come from the two-argument constructor.
     */
    public void execute2(Runnable runnable)
    {
        ((ThreadPoolExecutor) object).execute(runnable);
    }

    /**
     * Alias that hands the task straight to execute2 without change.
     */
    public void enqueue(Runnable runnable)
    {
        execute2(runnable);
    }

    /**
     * Alias that hands the task straight to execute2 without change.
     */
    public void runTask(Runnable runnable)
    {
        execute2(runnable);
    }

    /**
     * Alias that hands the task straight to execute2 without change.
     */
    public void post(Runnable runnable)
    {
        execute2(runnable);
    }

    /**
     * Alias that hands the task straight to execute2 without change.
     */
    public void async(Runnable runnable)
    {
        execute2(runnable);
    }

    /**
     * The account or puzzle list changed (kind 19, MainActivity): handled as a finished sync.
     */
    @Override
    public void onChanged(boolean reload)
    {
        onSyncFinished(reload);
    }

    @Override
    public void onFlagsChanged(boolean ignored, boolean force)
    {
        switch (kind)
        {
            case 2:

                break;
        }
    }

    @Override
    public void onCloseMenu(MenuModel marker, boolean metadata)
    {
        // Closing a submenu also closes the root of its parent menu, so the whole menu chain goes
        // away together.
        if (marker instanceof SubMenuModel)
        {
            SubMenuModel proxy = (SubMenuModel) marker;
            proxy.parentMenu.getRootMenu().close(false);
        }
        // The close is then passed on to the presenter's own callback, if one is set.
        MenuPresenterCallback nextSnapshot = ((ActionPresenter) object).callback;
        if (nextSnapshot != null)
        {
            nextSnapshot.onCloseMenu(marker, metadata);
        }
    }

    @Override
    public void onSyncFinished(boolean fromServer)
    {
        MainActivity activity;
        String prevUrl;
        activity = (MainActivity) object;
        // The user name is read before onSyncStateChanged runs, so the comparison below sees any
        // change made by the sync handling or by the refresh.
        prevUrl = activity.userName;
        activity.onSyncStateChanged();
        if (fromServer)
        {
            activity.onRefreshRequested();
        }
        // Two empty or equal names count as unchanged; only a real change of user dismisses the
        // open dialog and clears the reference, so it is not dismissed twice.
        if (!CommonUtils.equalsOrBothEmpty(activity.userName, prevUrl))
        {
            if (activity.playGamesDialog != null)
            {
                activity.playGamesDialog.dialog.dismiss();
                activity.playGamesDialog = null;
            }
        }
    }

    @Override
    public boolean matches(Object obj)
    {
        // Two ranges match only when both start and end are equal: with a stored range of 3 to 7,
        // a node of 3 to 7 matches but 3 to 8 does not.
        RangeNode obj2 = (RangeNode) obj;
        int obj2Start = obj2.start;
        RangeNode current = (RangeNode) object;
        return obj2Start == current.start && obj2.end == current.end;
    }

    @Override
    public Object get()
    {
        // Builds a fresh ServiceBundle on every call from the holder's context and two new
        // ComponentProvider instances; nothing is cached between calls.
        Context context = (Context) ((ContextHolder) object).context;
        ComponentProvider first = new ComponentProvider(15);
        ComponentProvider second = new ComponentProvider(13);
        return new ServiceBundle(context, first, second, 12, false);
    }

    @Override
    public void onDataLoaded()
    {
        MA activity;
        activity = (MA) object;
        ActionItem[] specs = activity.folderSpecs;
        // Nothing is changed once the activity is finishing, so no list refresh runs on a screen
        // that is going away.
        if (activity.isFinishing())
        {
            return;
        }
        int sortMode = activity.sortMode;
        // Only for sortMode 27 are entries 9, 12 and 13 (favourites, deferred, trash) marked by
        // whether the library's list holds puzzles.
        if (sortMode == 27)
        {
            specs[9].checked = UApp.instance.library.favList.count() > 0;
            specs[12].checked = UApp.instance.library.deferredList.count() > 0;
            specs[13].checked = UApp.instance.library.trashList.count() > 0;
        }
        // The refresh and the applyChanges call run for every sortMode; only the three checked
        // flags above depend on it.
        activity.refreshList2();
        activity.updateRecentCommentsAction();
        activity.applyChanges(false, true);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel marker)
    {
        // A request for the presenter's own root menu is not forwarded; any other marker must be a
        // SubMenuModel, or the cast below throws.
        ActionPresenter source = (ActionPresenter) object;
        if (marker != source.menu)
        {
            MenuItemModel item = ((SubMenuModel) marker).item;
            MenuPresenterCallback callback = source.callback;
            if (callback != null)
            {
                return callback.onOpenSubMenu(marker);
            }
        }
        // False is returned both for the root menu and when no callback is set.
        return false;
    }

    @Override
    public void onSelected(String item)
    {
        switch (kind)
        {
            case 9:

                // the comments dialog (CommentDialogs.CommentDialog is the comments panel)
                CommentDialogs.CommentDialog panel = (CommentDialogs.CommentDialog) object;
                // The dismissed flag is set before the host dialog is dismissed and before the
                // selection reaches the callback.
                panel.dismissed = true;
                panel.host.dismiss();
                if (panel.callback != null)
                {
                    panel.callback.onSelected(item);
                }
                break;
            default:
                // Any kind other than 9 stores the selection in MA.currentFolder and closes the
                // dialog held in the listener's first field.
                MA.currentFolder = item;
                ((android.app.Dialog) ((ActionClickListener) object).first).dismiss();
                break;
        }
    }

    /**
     * Only the "senpai" name is acted on, and only when the new state differs from the stored one,
     * so repeated calls with the same state change nothing.
     */
    public void onUnlockChanged(String puzzleName, boolean unlock, boolean fromServer)
    {
        UApp bills = (UApp) object;
        if (CommonUtils.equalsOrBothEmpty(puzzleName, "senpai"))
        {
            if (bills.senpaiUnlocked != unlock)
            {
                UApp app = UApp.instance;
                if (unlock)
                {
                    // Unlocking stores a stamp preference built from UApp.makeStamp(7); locking
                    // removes that preference.
                    app.putPref("pref0x249b933a", UApp.makeStamp(7));
                }
                else
                {
                    app.removePref("pref0x249b933a");
                }
                app.senpaiUnlocked = unlock;
                // An unlock also clears any pending promotion and its data.
                if (unlock)
                {
                    app.promoPending = false;
                    app.promoData = null;
                }
                // The event name ends in "on" for an unlock and "off" for a lock.
                app.logEvent("buy_snp_".concat(unlock ? "on" : "off"));
                // Only an unlock reported by the server sets unlockedFromPurchase.
                if (unlock && fromServer)
                {
                    bills.unlockedFromPurchase = true;
                }
                bills.unlockedItems.add(puzzleName);
                // The current activity, if there is one, is refreshed so the new state shows at
                // once.
                BaseActivity activity = bills.currentActivity();
                if (activity != null)
                {
                    bills.refreshActivity(activity);
                }
            }
        }
    }

    @Override
    public void onItemPicked(String puzzleName)
    {
        MA activity = (MA) object;
        int page = MA.pendingPage;
        // Navigation happens only when the picked name is found in DwlCategory.current; unknown
        // names are ignored.
        if (DwlCategory.current.findCell(puzzleName) != null)
        {
            // The name is stored on the activity before navigateTo runs, so the target screen can
            // read it.
            activity.pendingPuzzleName = puzzleName;
            activity.navigateTo(15, null, 5);
        }
    }

    /**
     * Writes the value as a protobuf group: a start-group tag (wire type 3), the message body,
     * then an end-group tag (wire type 4) with the same field number; for field 5 the tags are (5
     * << 3) | 3 = 43 and (5 << 3) | 4 = 44.
     */
    public void writeGroup(int field, Object value, MessageSchema schema) throws java.io.IOException
    {
        CodedOutput encoder = (CodedOutput) object;
        com.google.crypto.tink.shaded.protobuf.a message = (com.google.crypto.tink.shaded.protobuf.a) value;
        encoder.writeTag(field, 3);
        // The body is written through the encoder's outputWriter, which the CodedOutput
        // constructor sets to this adapter.
        schema.writeTo(message, encoder.outputWriter);
        encoder.writeTag(field, 4);
    }

    /**
     * Writes the value as a length-delimited field (wire type 2), so the varint written before the
     * body must equal the number of bytes the schema writes next, or a reader will lose its place
     * in the stream.
     */
    public void writeMessage(int field, Object value, MessageSchema schema) throws java.io.IOException
    {
        com.google.crypto.tink.shaded.protobuf.a message = (com.google.crypto.tink.shaded.protobuf.a) value;
        CodedOutput encoder = (CodedOutput) object;
        encoder.writeTag(field, 2);
        encoder.writeVarint(message.b(schema));
        schema.writeTo(message, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        ((ConnectionFailureListener) object).onConnectionFailed(result);
    }

    /**
     * Tries the providers named below in that fixed order and skips any that are not installed; if
     * none is installed, the exception thrown has a null cause.
     */
    @Override
    public Object createEngine(String algorithm) {
        try {
            String[] names = {"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
            ArrayList providers = new ArrayList();
            for (int index = 0; index < 3; index++) {
                String name = names[index];
                Provider provider = Security.getProvider(name);
                if (provider != null) {
                    providers.add(provider);
                }
            }
            Iterator it = providers.iterator();
            Exception firstError = null;
            // the first provider that can create the engine wins; the first failure is kept as the cause
            while (it.hasNext()) {
                Provider candidate = (Provider) it.next();
                try {
                    // The first provider whose create call returns wins, and later providers are
                    // not tried.
                    return ((SharedStrategy) object).create(algorithm, candidate);
                } catch (Exception e) {
                    firstError = firstError == null ? e : firstError;
                }
            }
            throw new GeneralSecurityException("No good Provider found.", firstError);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Generic erasure lets a checked throwable leave through a method that declares none; the
     * return type only lets callers write "throw rethrow$(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable th) throws T {
        throw (T) th;
    }

    public void pushCandidate(SessionState candidate) {
        // Calling getClass fails at once with NullPointerException on a null candidate, before the
        // slot is touched.
        candidate.getClass();
        StateSlot slot = (StateSlot) object;
        Object marker;
        Object current;
        // retries until the slot is swapped atomically
        do {
            // The slot stores HermeticOverrides.nullMarker in place of null; the loop maps it to
            // null for the checks below and back to the marker for the compare-and-set.
            marker = HermeticOverrides.nullMarker;
            current = UnsafeHolder.unsafe.getObjectVolatile(slot, StateSlot.valueOffset);
            if (current == marker) {
                current = null;
            }
            SessionState next = (SessionState) current;
            // A PendingSession or the initial state is always replaced by the candidate; a
            // RankedSession is replaced only by a strictly higher rank, so rank 5 replaces rank 2
            // but rank 2 leaves rank 2 in place; a ClosedSession is kept.
            if (next instanceof PendingSession ? false : !CharUtils.equal(next, DefaultStates.initial)) {
                if (!(next instanceof RankedSession)) {
                    if (!(next instanceof ClosedSession)) {
                        // Any other state type stops the update without writing anything.
                        Logger3.unreachable();
                        return;
                    }
                } else if (candidate.rank > next.rank) {
                    next = candidate;
                }
            } else {
                next = candidate;
            }
            // The expected value for the compare-and-set must be exactly what was read, so a null
            // read is turned back into the marker.
            if (current == null) {
                current = marker;
            }
            // A non-null result becomes the new value; a null result is written as the marker.
            if (next != null) {
                marker = next;
            }
        } while (!slot.compareAndSet(current, marker));
    }

    @Override
    public void onPurchasesUpdated(BillingResponse details, List purchases)
    {
        // The purchase update is reposted to the purchase handler, so the handling runs later on
        // that handler's thread, not on the caller's.
        PurchaseManager.mainHandler.post(new DispatchRunnable2(this, details, purchases, 3));
    }

    public void handleUncaughtException(SettingsSource settingsData, Thread thread, Throwable ex) {
        CrashController controller = (CrashController) object;
        // Locking on the controller makes exceptions from different threads go through this
        // handling one at a time.
        synchronized (controller) {
            String message = "Handling uncaught exception \"" + ex + "\" from thread " + thread.getName();
            // Level 3 is Log.DEBUG, so the message is written only when debug logging is enabled
            // for the tag.
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d("FirebaseCrashlytics", message, null);
            }
            ScriptHelpers.flushSharedSession();
            // The time is taken before the task is queued, so the report carries the moment the
            // exception was handled.
            long currentTimeMillis = System.currentTimeMillis();
            PendingTask task = ((SerialExecutor) controller.backgroundWorker.executor).submit(
                    new UncaughtExceptionTask(controller, currentTimeMillis, ex, thread, settingsData));
            try {
                // Blocks until the background task finishes; a timeout or any other failure is
                // logged and not rethrown, so the handler always returns normally.
                Awaits.await(task);
            } catch (TimeoutException e) {
                Log.e("FirebaseCrashlytics", "Cannot send reports. Timed out while fetching settings.", null);
            } catch (Exception e) {
                Log.e("FirebaseCrashlytics", "Error handling uncaught exception", e);
            }
        }
    }

    public SessionState getCurrentSession() {
        StateSlot slot = (StateSlot) object;
        NamedToken marker = HermeticOverrides.nullMarker;
        Object current = UnsafeHolder.unsafe.getObjectVolatile(slot, StateSlot.valueOffset);
        // The null marker is reported as null, so callers never see the sentinel object.
        return (SessionState) (current == marker ? null : current);
    }

    @Override
    public void onPostMessage(WebView webView, InvocationHandler webMessageBoundaryInterface, Uri sourceUri, boolean isMainFrame, InvocationHandler jsReplyProxyBoundaryInterface) {
        WebMessageBoundaryInterface boundaryInterface = (WebMessageBoundaryInterface) BoundaryCasts.cast(WebMessageBoundaryInterface.class, webMessageBoundaryInterface);
        InvocationHandler[] invocationHandlerArr = boundaryInterface.getPorts();
        // Each port handle is wrapped in its own holder, kept in the same order as the ports
        // array.
        MultiTypeHolder[] ports = new MultiTypeHolder[invocationHandlerArr.length];
        for (int i = 0; i < invocationHandlerArr.length; i++) {
            ports[i] = new MultiTypeHolder(27, false);
            ports[i].target = (WebMessagePortBoundaryInterface) BoundaryCasts.cast(WebMessagePortBoundaryInterface.class, invocationHandlerArr[i]);
        }
        WebMessageCompat message = null;
        if (FeatureFlags.webMessagePayload.isSupported()) {
            WebMessagePayloadBoundaryInterface payloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) BoundaryCasts.cast(WebMessagePayloadBoundaryInterface.class, boundaryInterface.getMessagePayload());
            int type = payloadBoundaryInterface.getType();
            // Payload type 0 is read as a string and type 1 as an array buffer; any other type
            // leaves message null, and the message is ignored.
            if (type != 0) {
                if (type == 1) {
                    message = new WebMessageCompat(payloadBoundaryInterface.getAsArrayBuffer());
                }
            } else {
                message = new WebMessageCompat(payloadBoundaryInterface.getAsString());
            }
        } else {
            // Without payload support the plain data string is used.
            message = new WebMessageCompat(boundaryInterface.getData());
        }
        if (message != null) {
            IsomorphicObjectBoundaryInterface replyProxy = (JsReplyProxyBoundaryInterface) BoundaryCasts.cast(JsReplyProxyBoundaryInterface.class, jsReplyProxyBoundaryInterface);
            ReplyPeer peer = (ReplyPeer) replyProxy.getOrCreatePeer(new PeerFactory(1, replyProxy));
            ads_mobile_sdk.km session = (ads_mobile_sdk.km) ((ads_mobile_sdk.ra) object).a;
            int dataType = message.type;
            // Only string messages are accepted here; an array buffer message ends in
            // IllegalStateException.
            if (dataType != 0) {
                String error = TextJoin.join(new StringBuilder("Wrong data accessor type detected. "),
                        dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String", " expected, but got ", "String");
                throw new IllegalStateException(error);
            }
            String data = message.data;
            try {
                // The JSON must hold a string "method" and an object "data":
                // {"method":"x","data":{}} calls handle("x", {}), while missing keys or bad JSON
                // are only logged.
                JSONObject json = new JSONObject(data);
                String method = json.getString("method");
                JSONObject payload = json.getJSONObject("data");
                ((JsMessageHandler) session.b).handle(method, payload);
            } catch (JSONException e) {
                Log.e("OMIDLIB", "Error parsing JS message", e);
            }
        }
    }

    public SettingsSnapshot parseSettings(JSONObject json) throws JSONException {
        // A missing settings_version key throws JSONException; version 3 gets the
        // ComponentProvider transform, and any other version is logged and parsed with default
        // values.
        int version = json.getInt("settings_version");
        SettingsTransform transform;
        if (version != 3) {
            Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version " + version + ". Using default settings values.", null);
            transform = new SharedStrategy(13);
        } else {
            transform = new ComponentProvider(2);
        }
        // The transform receives the target, which must be a ComponentProvider, together with the
        // whole JSON object.
        return transform.parse((ComponentProvider) object, json);
    }

    @Override
    public void onSuccess(InvocationHandler localCallback) {
        WebViewStartUpResultBoundaryInterface resultBoundaryInterface = (WebViewStartUpResultBoundaryInterface) BoundaryCasts.cast(WebViewStartUpResultBoundaryInterface.class, localCallback);
        // A null result fails here with NullPointerException before any list is read.
        Objects.requireNonNull(resultBoundaryInterface);
        List<Throwable> blockingList = resultBoundaryInterface.getBlockingStartUpLocations();
        ArrayList blockingLocations = new ArrayList();
        for (Throwable location : blockingList) {
            blockingLocations.add(new StartUpLocation(location));
        }
        // The async list stays null unless the async start-up feature is supported, so the
        // receiver must accept null there.
        ArrayList asyncLocations = null;
        if (FeatureFlags.asyncStartUp.isSupported()) {
            List<Throwable> asyncList = resultBoundaryInterface.getAsyncStartUpLocations();
            asyncLocations = new ArrayList();
            for (Throwable location : asyncList) {
                asyncLocations.add(new StartUpLocation(location));
            }
        }
        ((ResultSink) object).deliver(new VariantHolder(blockingLocations, asyncLocations, resultBoundaryInterface, 13));
    }

    @Override
    public String[] getSupportedFeatures() {
        // Both features are declared, which lets the array buffer payload branch in onPostMessage
        // receive messages.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Every statement uses IF NOT EXISTS or INSERT OR REPLACE, so running this again on an
     * existing database adds nothing twice.
     */
    public static void createTables(SqlDatabase connection) {
        FrameworkSqlDatabase database = (FrameworkSqlDatabase) connection;
        // Dependency names WorkSpec before that table is created; SQLite accepts this because
        // foreign key targets are only checked when rows are written.
        database.execSQL("CREATE TABLE IF NOT EXISTS `Dependency` (`work_spec_id` TEXT NOT NULL, `prerequisite_id` TEXT NOT NULL, PRIMARY KEY(`work_spec_id`, `prerequisite_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`prerequisite_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_Dependency_work_spec_id` ON `Dependency` (`work_spec_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_Dependency_prerequisite_id` ON `Dependency` (`prerequisite_id`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WorkSpec` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `worker_class_name` TEXT NOT NULL, `input_merger_class_name` TEXT, `input` BLOB NOT NULL, `output` BLOB NOT NULL, `initial_delay` INTEGER NOT NULL, `interval_duration` INTEGER NOT NULL, `flex_duration` INTEGER NOT NULL, `run_attempt_count` INTEGER NOT NULL, `backoff_policy` INTEGER NOT NULL, `backoff_delay_duration` INTEGER NOT NULL, `period_start_time` INTEGER NOT NULL, `minimum_retention_duration` INTEGER NOT NULL, `schedule_requested_at` INTEGER NOT NULL, `run_in_foreground` INTEGER NOT NULL, `out_of_quota_policy` INTEGER NOT NULL, `required_network_type` INTEGER, `requires_charging` INTEGER NOT NULL, `requires_device_idle` INTEGER NOT NULL, `requires_battery_not_low` INTEGER NOT NULL, `requires_storage_not_low` INTEGER NOT NULL, `trigger_content_update_delay` INTEGER NOT NULL, `trigger_max_content_delay` INTEGER NOT NULL, `content_uri_triggers` BLOB, PRIMARY KEY(`id`))");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSpec_schedule_requested_at` ON `WorkSpec` (`schedule_requested_at`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `WorkSpec` (`period_start_time`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WorkTag` (`tag` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`tag`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkTag_work_spec_id` ON `WorkTag` (`work_spec_id`)");
        // SystemIdInfo, WorkName, WorkTag and WorkProgress all cascade on update and delete of a
        // WorkSpec id, so their rows follow that id.
        database.execSQL("CREATE TABLE IF NOT EXISTS `SystemIdInfo` (`work_spec_id` TEXT NOT NULL, `system_id` INTEGER NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WorkName` (`name` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`name`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkName_work_spec_id` ON `WorkName` (`work_spec_id`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        database.execSQL("CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with id 42 is replaced on every run, so the table keeps a single identity row.
        database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c103703e120ae8cc73c9248622f3cd1e')");
    }

    public static void logError(String message, LogEntry logState) {
        StringBuilder builder = new StringBuilder();
        // The log time is held in nanoseconds and divided by 1,000,000 for milliseconds:
        // 1,500,000,000 ns gives 1,500 ms after the epoch.
        builder.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(logState.timestampNanos / 1000000)));
        builder.append(": logging error [");
        LogSite site = logState.site;
        // The line is printed and stderr flushed only when a log site is known; without one the
        // call goes to Check.fail instead of printing.
        if (site != null) {
            TextFormatter.appendSite(1, site, builder);
            builder.append("]: ");
            builder.append(message);
            System.err.println(builder);
            System.err.flush();
            return;
        }
        Check.fail("cannot request log site information prior to postProcess()");
    }

    /**
     * Compares each table's expected columns, foreign keys and indexes with what the database
     * holds, in a fixed order, and returns on the first mismatch with both forms in the message.
     */
    public static TaggedFlag validateSchema(SqlDatabase connection) {
        HashMap hashMap = new HashMap(2);
        // The fourth argument matches the PRIMARY KEY order in createTables: work_spec_id is 1 and
        // prerequisite_id is 2, and 0 marks a column outside the key.
        hashMap.put("work_spec_id", new TableColumn("work_spec_id", "TEXT", true, 1, null, 1));
        hashMap.put("prerequisite_id", new TableColumn("prerequisite_id", "TEXT", true, 2, null, 1));
        HashSet hashSet = new HashSet(2);
        hashSet.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        hashSet.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("prerequisite_id"), Arrays.asList("id")));
        HashSet hashSet2 = new HashSet(2);
        hashSet2.add(new TableIndex("index_Dependency_work_spec_id", false, Arrays.asList("work_spec_id")));
        hashSet2.add(new TableIndex("index_Dependency_prerequisite_id", false, Arrays.asList("prerequisite_id")));
        TableSchema dependencyExpected = new TableSchema("Dependency", hashMap, hashSet, hashSet2);
        TableSchema dependencyFound = TableSchema.read(connection, "Dependency");
        if (!dependencyExpected.equals(dependencyFound)) {
            return new TaggedFlag(false, "Dependency(androidx.work.impl.model.Dependency).\n Expected:\n" + dependencyExpected + "\n Found:\n" + dependencyFound);
        }
        HashMap hashMap2 = new HashMap(25);
        hashMap2.put("id", new TableColumn("id", "TEXT", true, 1, null, 1));
        hashMap2.put("state", new TableColumn("state", "INTEGER", true, 0, null, 1));
        hashMap2.put("worker_class_name", new TableColumn("worker_class_name", "TEXT", true, 0, null, 1));
        // input_merger_class_name is one of the three WorkSpec columns built with false, matching
        // the columns that createTables declares without NOT NULL.
        hashMap2.put("input_merger_class_name", new TableColumn("input_merger_class_name", "TEXT", false, 0, null, 1));
        hashMap2.put("input", new TableColumn("input", "BLOB", true, 0, null, 1));
        hashMap2.put("output", new TableColumn("output", "BLOB", true, 0, null, 1));
        hashMap2.put("initial_delay", new TableColumn("initial_delay", "INTEGER", true, 0, null, 1));
        hashMap2.put("interval_duration", new TableColumn("interval_duration", "INTEGER", true, 0, null, 1));
        hashMap2.put("flex_duration", new TableColumn("flex_duration", "INTEGER", true, 0, null, 1));
        hashMap2.put("run_attempt_count", new TableColumn("run_attempt_count", "INTEGER", true, 0, null, 1));
        hashMap2.put("backoff_policy", new TableColumn("backoff_policy", "INTEGER", true, 0, null, 1));
        hashMap2.put("backoff_delay_duration", new TableColumn("backoff_delay_duration", "INTEGER", true, 0, null, 1));
        hashMap2.put("period_start_time", new TableColumn("period_start_time", "INTEGER", true, 0, null, 1));
        hashMap2.put("minimum_retention_duration", new TableColumn("minimum_retention_duration", "INTEGER", true, 0, null, 1));
        hashMap2.put("schedule_requested_at", new TableColumn("schedule_requested_at", "INTEGER", true, 0, null, 1));
        hashMap2.put("run_in_foreground", new TableColumn("run_in_foreground", "INTEGER", true, 0, null, 1));
        hashMap2.put("out_of_quota_policy", new TableColumn("out_of_quota_policy", "INTEGER", true, 0, null, 1));
        hashMap2.put("required_network_type", new TableColumn("required_network_type", "INTEGER", false, 0, null, 1));
        hashMap2.put("requires_charging", new TableColumn("requires_charging", "INTEGER", true, 0, null, 1));
        hashMap2.put("requires_device_idle", new TableColumn("requires_device_idle", "INTEGER", true, 0, null, 1));
        hashMap2.put("requires_battery_not_low", new TableColumn("requires_battery_not_low", "INTEGER", true, 0, null, 1));
        hashMap2.put("requires_storage_not_low", new TableColumn("requires_storage_not_low", "INTEGER", true, 0, null, 1));
        hashMap2.put("trigger_content_update_delay", new TableColumn("trigger_content_update_delay", "INTEGER", true, 0, null, 1));
        hashMap2.put("trigger_max_content_delay", new TableColumn("trigger_max_content_delay", "INTEGER", true, 0, null, 1));
        hashMap2.put("content_uri_triggers", new TableColumn("content_uri_triggers", "BLOB", false, 0, null, 1));
        // WorkSpec is expected to have no foreign keys, only its two indexes.
        HashSet hashSet3 = new HashSet(0);
        HashSet hashSet4 = new HashSet(2);
        hashSet4.add(new TableIndex("index_WorkSpec_schedule_requested_at", false, Arrays.asList("schedule_requested_at")));
        hashSet4.add(new TableIndex("index_WorkSpec_period_start_time", false, Arrays.asList("period_start_time")));
        TableSchema workSpecExpected = new TableSchema("WorkSpec", hashMap2, hashSet3, hashSet4);
        TableSchema workSpecFound = TableSchema.read(connection, "WorkSpec");
        if (!workSpecExpected.equals(workSpecFound)) {
            return new TaggedFlag(false, "WorkSpec(androidx.work.impl.model.WorkSpec).\n Expected:\n" + workSpecExpected + "\n Found:\n" + workSpecFound);
        }
        HashMap hashMap3 = new HashMap(2);
        hashMap3.put("tag", new TableColumn("tag", "TEXT", true, 1, null, 1));
        hashMap3.put("work_spec_id", new TableColumn("work_spec_id", "TEXT", true, 2, null, 1));
        HashSet hashSet5 = new HashSet(1);
        hashSet5.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet hashSet6 = new HashSet(1);
        hashSet6.add(new TableIndex("index_WorkTag_work_spec_id", false, Arrays.asList("work_spec_id")));
        TableSchema workTagExpected = new TableSchema("WorkTag", hashMap3, hashSet5, hashSet6);
        TableSchema workTagFound = TableSchema.read(connection, "WorkTag");
        if (!workTagExpected.equals(workTagFound)) {
            return new TaggedFlag(false, "WorkTag(androidx.work.impl.model.WorkTag).\n Expected:\n" + workTagExpected + "\n Found:\n" + workTagFound);
        }
        HashMap hashMap4 = new HashMap(2);
        hashMap4.put("work_spec_id", new TableColumn("work_spec_id", "TEXT", true, 1, null, 1));
        hashMap4.put("system_id", new TableColumn("system_id", "INTEGER", true, 0, null, 1));
        HashSet hashSet7 = new HashSet(1);
        hashSet7.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        // SystemIdInfo, WorkProgress and Preference are expected to have no indexes.
        HashSet hashSet8 = new HashSet(0);
        TableSchema systemIdExpected = new TableSchema("SystemIdInfo", hashMap4, hashSet7, hashSet8);
        TableSchema systemIdFound = TableSchema.read(connection, "SystemIdInfo");
        if (!systemIdExpected.equals(systemIdFound)) {
            return new TaggedFlag(false, "SystemIdInfo(androidx.work.impl.model.SystemIdInfo).\n Expected:\n" + systemIdExpected + "\n Found:\n" + systemIdFound);
        }
        HashMap hashMap5 = new HashMap(2);
        hashMap5.put("name", new TableColumn("name", "TEXT", true, 1, null, 1));
        hashMap5.put("work_spec_id", new TableColumn("work_spec_id", "TEXT", true, 2, null, 1));
        HashSet hashSet9 = new HashSet(1);
        hashSet9.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet hashSet10 = new HashSet(1);
        hashSet10.add(new TableIndex("index_WorkName_work_spec_id", false, Arrays.asList("work_spec_id")));
        TableSchema workNameExpected = new TableSchema("WorkName", hashMap5, hashSet9, hashSet10);
        TableSchema workNameFound = TableSchema.read(connection, "WorkName");
        if (!workNameExpected.equals(workNameFound)) {
            return new TaggedFlag(false, "WorkName(androidx.work.impl.model.WorkName).\n Expected:\n" + workNameExpected + "\n Found:\n" + workNameFound);
        }
        HashMap hashMap6 = new HashMap(2);
        hashMap6.put("work_spec_id", new TableColumn("work_spec_id", "TEXT", true, 1, null, 1));
        hashMap6.put("progress", new TableColumn("progress", "BLOB", true, 0, null, 1));
        HashSet hashSet11 = new HashSet(1);
        hashSet11.add(new TableForeignKey("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet hashSet12 = new HashSet(0);
        TableSchema progressExpected = new TableSchema("WorkProgress", hashMap6, hashSet11, hashSet12);
        TableSchema progressFound = TableSchema.read(connection, "WorkProgress");
        if (!progressExpected.equals(progressFound)) {
            return new TaggedFlag(false, "WorkProgress(androidx.work.impl.model.WorkProgress).\n Expected:\n" + progressExpected + "\n Found:\n" + progressFound);
        }
        HashMap hashMap7 = new HashMap(2);
        hashMap7.put("key", new TableColumn("key", "TEXT", true, 1, null, 1));
        hashMap7.put("long_value", new TableColumn("long_value", "INTEGER", false, 0, null, 1));
        HashSet hashSet13 = new HashSet(0);
        HashSet hashSet14 = new HashSet(0);
        TableSchema preferenceExpected = new TableSchema("Preference", hashMap7, hashSet13, hashSet14);
        TableSchema preferenceFound = TableSchema.read(connection, "Preference");
        if (!preferenceExpected.equals(preferenceFound)) {
            return new TaggedFlag(false, "Preference(androidx.work.impl.model.Preference).\n Expected:\n" + preferenceExpected + "\n Found:\n" + preferenceFound);
        }
        // A true result with no message is returned only after all seven tables have matched.
        return new TaggedFlag(true, null);
    }
}
