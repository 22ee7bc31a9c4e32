/*
 * Holds five untyped slots plus a kind, and each constructor fills the slots with different types:
 * provider wiring for get(), font-request data for toString(), a sandbox isolate connection, or an
 * HTTP request under construction. Each instance method casts the slots to the types one
 * constructor put there, so a method only works on a holder made by the matching constructor;
 * otherwise the casts throw ClassCastException. The isolate form guards its pending-callback set
 * with the label object as a lock. The two static methods bind list rows for boosters and need
 * none of the fields.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.javascriptengine.DataInputException;
import androidx.javascriptengine.EvaluationFailedException;
import androidx.javascriptengine.IsolateTerminatedException;
import androidx.javascriptengine.JavaScriptException;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

public
final class RequestHolder implements Provider, ListenerRegistry, Supplier {
    /**
     * Chooses the branch in get() (0 builds a Clock, 5 a CoroutineRunner, anything else a Runner)
     * and in toString(), which only has special output for 1.
     */
    public final int kind;
    /**
     * For example, owner is an executor Provider for kind 0, the authority string for kind 1, the
     * Console for kind 4 and the parsed HttpUrl in the request-builder form.
     */
    public Object owner;
    public Object state;
    public Object target;
    public Object label;
    public Object listeners;


    /**
     * Stores the slots unchanged; get() with kind 5 or a default kind, and transform(), read the
     * slots in the positions given here.
     */
    public RequestHolder(
            Object owner, Object label, Object target, Object listeners, Object state, int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.label = label;
        this.target = target;
        this.listeners = listeners;
        this.state = state;
    }

    /**
     * Slot order matches the argument order that get() case 0 passes to the Clock constructor:
     * owner, label, state, target, listeners.
     */
    public RequestHolder(Provider executorProvider,
                         Provider cacheProvider,
                         VariantHolder iconsHolder,
                         Provider firstContextProvider,
                         Provider secondContextProvider
    ) {
        this.kind = 0;
        this.owner = executorProvider;
        this.label = cacheProvider;
        this.state = iconsHolder;
        this.target = firstContextProvider;
        this.listeners = secondContextProvider;
    }

    /**
     * The getClass() calls throw NullPointerException for a null authority, package name or
     * certificate list before any field is set; only query may be null.
     */
    public RequestHolder(String authority, String packageName, String query, List certificates) {
        this.kind = 1;
        authority.getClass();
        this.owner = authority;
        packageName.getClass();
        this.label = packageName;
        this.target = query;
        certificates.getClass();
        this.listeners = (List) certificates;
        this.state = IndexUtil.join(authority, "-", packageName, "-", query);
    }

    /**
     * label becomes a private lock object, listeners holds callbacks for evaluations still
     * pending, and state maps each TerminationCallback to its Executor.
     */
    public RequestHolder(
        Console console,
        JsSandboxIsolateInterface jsSandboxIsolateInterface
    ) {
        this.kind = 4;
        this.label = new Object();
        this.listeners = new HashSet();
        this.state = new HashMap();
        this.owner = console;
        this.target = jsSandboxIsolateInterface;
    }

    /**
     * The argument is ignored; all slots stay null.
     */
    public RequestHolder(boolean unused) {
        this.kind = 6;
    }

    public RequestHolder(int kind) {
        this.kind = kind;
    }

    /**
     * Fills one booster row with the title, the level text, an optional description and the done
     * icon. Example: level 2 of max 5, not level-only, shows "(2/5)" and hides the icon;
     * level-only shows "(2)" with the plain done icon; level 5 of 5 shows the gold one.
     */
    public static void bindItemView(Context context, boolean levelOnly, boolean detailed, ViewGroup group, Booster booster, GuildScreen screen) {
        TextView title = (TextView) group.findViewById(R.id.title);
        TextView desc = (TextView) group.findViewById(R.id.desc);
        TextView learned = (TextView) group.findViewById(R.id.tvLearned);
        ImageView doneIcon = (ImageView) group.findViewById(R.id.imgDone);
        int maxLevel = booster.maxLevel;
        String name = booster.describe(0, detailed);
        // 28 density-independent units in pixels, e.g. density 2.0 gives 56.
        int iconSize = (int) (screen.density * 28.0F);
        SpannableStringBuilder text = new SpannableStringBuilder();
        SpanTextUtils.appendDrawable(context, text, R.drawable.itm_recycling, iconSize, 0);
        text.append(" ");
        text.append(name);
        title.setTypeface(UApp.instance.getTitleTypeface(context));
        title.setText(text);
        String progress = "(" + booster.level;
        learned.setText((levelOnly ? progress : new StringBuilder(progress).append("/").append(maxLevel).toString()).concat(")"));
        SpannableStringBuilder description = booster.buildDescription(screen.activity, detailed);
        // Empty text is not assigned; the view is hidden just below instead.
        if (description.length() > 0) {
            desc.setText(description);
        }

        desc.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

        // Marked as done once any level is reached in level-only mode, or when fully leveled
        boolean finished = levelOnly && booster.level > 0 || booster.level >= maxLevel;

        // INVISIBLE rather than GONE, so the row keeps room for the icon.
        doneIcon.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        if (finished) {
            if (booster.level >= maxLevel) {
                doneIcon.setImageResource(R.drawable.ic_done_gold);
            } else {
                doneIcon.setImageResource(R.drawable.ic_done);
            }
        }
    }

    /**
     * Adds a row for each special booster that is not unlocked, skipping level-0 boosters in
     * compact mode. The row shows a choose button when choosing is allowed, or the requirement
     * that blocks choosing.
     */
    public static void bindProjectList(
            CloudSyncActivity cloudSyncActivity,
            boolean canChoose,
            boolean compact,
            ViewGroup container,
            GuildScreen screen,
            RequestHolder folderModel,
            Dialog dialog,
            Runnable runnable
    ) {
        // The click listener needs the model, so without one no row offers a choice.
        if (folderModel == null)
            canChoose = false;

        int position = 0;
        for (int i = 0; i < BoardState.specialIds.length; i++) {
            int id = BoardState.specialIds[i];
            BoardState board = BoardState.instance;
            Booster[] skills = board.activeSkills;
            Building[] buildings = board.allies;
            Booster booster = skills[id];

            if (!booster.isUnlocked() && (!compact || booster.level > 0)) {
                ViewGroup root = (ViewGroup) screen.inflater.inflate(R.layout.guild_itm_class_proj, null);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                root.setTag(id);
                container.addView(root, params);

                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                if (!compact) {
                    p.leftMargin = (int)(10 * screen.density);
                    p.rightMargin = p.leftMargin;
                }
                // Only rows after the first get a top gap.
                if (position > 0) {
                    if (compact) {
                        p.topMargin = (int)(4 * screen.density);
                    } else {
                        p.topMargin = (int)screen.activity.getResources().getDimension(R.dimen.guild_cat_sep_sz);
                    }
                }
                position++;

                // In compact mode the row shows the level alone and a short description; otherwise
                // it shows level/max and a detailed description.
                bindItemView(cloudSyncActivity, compact, !compact, root, booster, screen);

                TextView require = (TextView) root.findViewById(R.id.tvReqLvl);
                TextView choose = (TextView) root.findViewById(R.id.btnChoose);

                boolean complete = booster.isComplete();
                // Only levels 3 to 9 are gated: the board total must reach (level+1)*3-8, e.g. 4
                // at level 3 and 22 at level 9.
                boolean levelOk = booster.level >= 3 && booster.level < 10 ? board.getTotalQuantity() >= (booster.level + 1) * 3 - 8 : true;
                short skip_b = 0;
                // Blocks a level-0 booster while its first prerequisite building is still at stage
                // 0, unless its ref equals the board count.
                if (booster.prereqs != null && buildings[booster.prereqs[0]].stage == 0 && booster.level == 0 && booster.ref != board.count) {
                    skip_b = 1;
                }

                if (canChoose && !complete && levelOk && skip_b == 0) {
                    require.setVisibility(View.GONE);
                    choose.setVisibility(View.VISIBLE);

                    choose.setText(R.string.choose);
                    choose.setOnClickListener(new MultiClickListener(screen, folderModel, dialog, booster, runnable));
                } else {
                    // Requirement text is written only when the level gate or the prerequisite is
                    // what blocks the choice; complete or non-choosable rows leave it as inflated.
                    if (canChoose && !complete && (levelOk == false || skip_b != 0)) {
                        String r = screen.activity.getString(R.string.required) + UApp.labelSeparator(false) + "\n";
                        if (skip_b != 0) {
                            r += buildings[booster.prereqs[0]].describeName(cloudSyncActivity, false);
                        } else {
                            // Shows the same threshold that the level gate tests.
                            r += screen.activity.getString(R.string.completed_projects) + (UApp.labelSeparator(true) + ((booster.level + 1) * 3 - 8));
                        }
                        require.setText(r);
                        require.setVisibility(View.VISIBLE);
                    }
                    choose.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Always reports true.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Needs a URL set first. Tags are copied into an unmodifiable map, so later changes to the
     * builder's tags do not reach the returned request; an empty tag map uses the shared
     * EmptyMapHolder instance.
     */
    public HttpRequest buildRequest() {
        if (owner != null) {
            String method = (String) label;
            HeaderSet headers = ((BodyBuilder) target).build();
            HttpMethod body = (HttpMethod) listeners;
            Map tags = (LinkedHashMap) state;
            tags.getClass();
            Map immutableTags;
            if (tags.isEmpty()) {
                immutableTags = EmptyMapHolder.INSTANCE;
            } else {
                immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
                immutableTags.getClass();
            }
            return new HttpRequest(
                    (HttpUrl) owner,
                    method,
                    headers,
                    body,
                    immutableTags
            );
        } else {
            Check.fail("url == null");
            return null;
        }
    }

    /**
     * Starts a request builder as GET with no tags and an empty header builder; the URL (owner)
     * and body (listeners) stay null until set.
     */
    public RequestHolder() {
        this.kind = 6;
        this.state = new LinkedHashMap<>();
        this.label = "GET";
        this.target = new BodyBuilder(0);
    }

    /**
     * Pending evaluations are failed first, then the event goes to each registered termination
     * callback.
     */
    @Override
    public void onEvent(ErrorEvent event) {
        this.notifyTerminated(event.toException());
        HashMap callbacks = (HashMap)this.state;
        callbacks.forEach(new EventConsumer(event));
    }

    /**
     * The set is swapped for the empty set under the lock and iterated outside it, so each
     * callback fails at most once and callbacks can run without holding the lock; a second call
     * finds nothing to notify.
     */
    public void notifyTerminated(IsolateTerminatedException failure) {
        Object pending;
        Set empty;

        synchronized(this.label) {
            pending = this.listeners;
            empty = Collections.EMPTY_SET;
            this.listeners = empty;
        }

        Iterator iterator = ((Set) pending).iterator();

        while(iterator.hasNext()) {
            IsolateCallback callback = (IsolateCallback)iterator.next();
            callback.onFailure(failure);
        }

    }

    /**
     * Records the failure with the console's features and returns the event drained from the
     * console; requireNonNull throws if no event is drained.
     */
    public ErrorEvent handleFailure(Exception failure) {
        Console console = (Console) owner;
        console.features.fail(failure);
        ErrorEvent errorEvent = console.drain();
        return Objects.requireNonNull(errorEvent);
    }

    /**
     * Whatever happens during shutdown, pending callbacks fail with "isolate closed" at the end.
     */
    @Override
    public void close() {
        try {
            JsSandboxIsolateInterface isolate = (JsSandboxIsolateInterface)this.target;

            ((IsolateBinder) isolate).shutdown();
        } catch (DeadObjectException e) {
            // DeadObjectException is a RemoteException, so it must be caught first to skip the log
            // below.
            this.handleFailure(e);
        } catch (RemoteException | RuntimeException e) {
            Exception failure = e;
            Log.e("IsolateUsableState", "Exception was thrown during close()", failure);
            this.handleFailure(failure);
        }

        this.notifyTerminated(new IsolateTerminatedException("isolate closed"));
    }

    /**
     * A null method throws NullPointerException and an empty one fails the argument check. POST,
     * PUT, PATCH, PROPPATCH and REPORT need a body, and other methods given a body must pass
     * permitsRequestBody. Example: ("GET", null) is accepted, ("POST", null) is not. Fields change
     * only after all checks pass.
     */
    public void setMethod(String method, HttpMethod httpMethod) {
        method.getClass();
        if (method.length() > 0) {
            if (httpMethod == null) {
                if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH") || method.equals("REPORT")) {
                    Errors.fail(IndexUtil.concat("method ", method, " must have a request body."));
                    return;
                }
            } else if (!DrawableCompat2.permitsRequestBody(method)) {
                Errors.fail(IndexUtil.concat("method ", method, " must not have a request body."));
                return;
            }

            this.label = method;
            this.listeners = httpMethod;
        } else {
            Check.failArgument("method.isEmpty() == true");
        }
    }

    /**
     * Returns an already completed future: the text goes as UTF-8 bytes with command 3 when the
     * sandbox supports evaluation without the transaction limit, and as a string with command 2
     * otherwise.
     */
    @Override
    public Result findRecord(String issue) {
        SandboxFeatures features = ((Console) owner).features;
        features.getClass();
        if (features.supportedFeatures.contains("JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT")) {
            byte[] bytes = issue.getBytes(StandardCharsets.UTF_8);
            return Futures.immediate(new Command(this, 3, bytes));
        } else {
            return Futures.immediate(new Command(this, 2, issue));
        }
    }

    /**
     * Registers a stub that wraps the executor and client with the isolate. A dead isolate is only
     * recorded; other failures are recorded and then rethrown, with checked ones wrapped in
     * RuntimeException.
     */
    @Override
    public void addListener(Executor executor, Command client) {
        try {
            JsSandboxIsolateInterface isolate = (JsSandboxIsolateInterface)this.target;
            ConsoleStub stub = new ConsoleStub(executor, client);
            ((IsolateBinder)isolate).registerCallback(stub);
        } catch (DeadObjectException e) {
            this.handleFailure(e);
        } catch (RemoteException | RuntimeException e) {
            Exception failure = e;
            this.handleFailure(failure);
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }

            throw new RuntimeException(failure);
        }

    }

    /**
     * putIfAbsent returns null only for a new callback; registering the same callback again keeps
     * the first executor and hits the failure check.
     */
    @Override
    public void addCallback(Executor executor, TerminationCallback callback) {
        if (((HashMap)this.state).putIfAbsent(callback, executor) == null) {
            return;
        }
        Check.fail("Termination callback already registered");
    }

    /**
     * Uses the same lock as notifyTerminated, so removal cannot overlap the swap of the set.
     */
    public void removeListener(IsolateCallback callback) {
        synchronized(this.label) {
            ((Set)this.listeners).remove(callback);
        }
    }

    /**
     * Without a transformer it only logs. Otherwise it builds a payload named by label, whose data
     * is the transformed input wrapped in an Encryptor with the keys, and queues a Task on the
     * clock's executor, so the work runs asynchronously.
     */
    public void transform(Message input, ErrorCallback2 callback) {
        ServiceFactory f = (ServiceFactory)this.state;
        TransportContext b = (TransportContext) this.owner;
        String c = (String) this.label;
        Transformer e = (Transformer)this.listeners;

        if (e != null) {
            Keys d = (Keys) this.target;
            Clock clock = f.clock;
            TransportContext context = b.withName(input.destination);
            Builder builder = new Builder();
            builder.headers = new HashMap<>();
            builder.left = f.leftSource.build();
            builder.right = f.rightSource.build();
            builder.name = c;
            builder.data = new Encryptor(d, (byte[]) e.apply(input.payload));
            builder.extra = null;
            EventPayload payload = builder.build();
            clock.executor.execute(new Task(clock, context, callback, payload, 0));
        } else {
            Logger3.log("Null transformer");
        }
    }

    /**
     * Maps the sandbox error code to an exception. Code 1 is also reported to the console as a
     * type-3 ErrorEvent. An unknown code such as 7 gives "Unknown error: code 7: " followed by the
     * message.
     */
    public void reportError(IsolateCallback callback, int code, String message) {
        switch(code) {
            case 0:
                callback.onFailure(new EvaluationFailedException(message));
                break;
            case 1:
                ErrorEvent event = new ErrorEvent(3, message);
                ((Console)this.owner).report(event);
                callback.onFailure(event.toException());
                break;
            case 2:
                callback.onFailure(new DataInputException(message));
                break;
            default:
                callback.onFailure(new JavaScriptException("Unknown error: code " + code + ": " + message));
        }

    }

    /**
     * A "ws:" or "wss:" prefix is cut off, and the rest is passed to ensureScheme with "http:" or
     * "https:" before parsing, because the URL builder is fed HTTP schemes.
     */
    public void setUrl(String url) {
        url.getClass();
        if (StringUtil.startsWithIgnoreCase(url, "ws:", true)) {
            url = CharUtils.ensureScheme(url.substring(3), "http:");
        } else if (StringUtil.startsWithIgnoreCase(url, "wss:", true)) {
            url = CharUtils.ensureScheme(url.substring(4), "https:");
        }

        UrlBuilder builder = new UrlBuilder();
        builder.parse((HttpUrl)null, url);
        this.owner = builder.build();
    }

    /**
     * Name and value are validated before the header builder is touched, and remove-then-add
     * leaves exactly one value for the name.
     */
    public void setHeader(String name, String value) {
        value.getClass();
        BodyBuilder headers = (BodyBuilder) this.target;
        headers.getClass();
        Preconditions.checkName(name);
        Preconditions.checkValue(value, name);
        headers.remove(name);
        headers.add(name, value);
    }

    /**
     * Each call asks the providers again and builds a new object. In the default branch the
     * owner's delegate is used directly instead of being fetched from a provider.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 0:
                return new Clock(
                        (Executor)((Provider)this.owner).get(),
                        (Cache)((Provider)this.label).get(),
                        (BuildingIcons)((VariantHolder)this.state).get(),
                        (ContextHolder2)((Provider)this.target).get(),
                        (ContextHolder2)((Provider)this.listeners).get()
                );
            case 5:
                return new CoroutineRunner(
                        (Dispatcher)((Supplier)this.owner).get(),
                        (Store)((Supplier)this.label).get(),
                        (Options)((Supplier)this.target).get(),
                        (Tracker)((Supplier)this.listeners).get(),
                        (ComponentBundle)((Supplier)this.state).get()
                        );
            default:
                return new Runner(
                        ((Session)((DelegatingAdapter)this.owner).delegate),
                        (Store) ((Supplier) this.label).get(),
                        (Gate) ((Supplier) this.target).get(),
            (Limits) ((Supplier) this.listeners).get(),
            (ServiceContainer) ((Supplier) this.state).get()
            );
        }
    }

    /**
     * For kind 1, each certificate group is printed as a bracketed list of Base64 strings (flag
     * 0), followed by a fixed "mCertificatesArray: 0" suffix; other kinds use Object.toString.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 1:
                String header = "FontRequest {mProviderAuthority: " + (String) owner + ", mProviderPackage: " + (String) this.label + ", mQuery: " + (String) target + ", mCertificates:";
                List certificates = (List) listeners;
                StringBuilder builder = new StringBuilder(header);

                for(int i = 0; i < certificates.size(); ++i) {
                    builder.append(" [");
                    List set = (List) certificates.get(i);

                    for(int j = 0; j < set.size(); ++j) {
                        builder.append(" \"");
                        builder.append(Base64.encodeToString((byte[])set.get(j), 0));
                        builder.append("\"");
                    }

                    builder.append(" ]");
                }

                builder.append("}mCertificatesArray: 0");
                return builder.toString();
            default:
                return super.toString();
        }

    }
}
