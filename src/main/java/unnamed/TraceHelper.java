/*
 * Static helpers gathered in one abstract class: status and feature constants, key building for an
 * ad source, a tiled Base64 background, rank text, continuation utilities, a reflective trace
 * check, and an author dialog. The dialog inflates its layout, wires favorite and trash toggles,
 * then either requests author statistics over the network or fills a given list of top authors and
 * requests their avatars. The trace check shares two static fields, isTagEnabledMethod and
 * traceTagApp, filled on first need and reused. The argument checks at the end throw or report
 * instead of returning a status, and subclasses supply the three abstract filter and state
 * setters.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Trace;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.Feature;
import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.LimitedLinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TraceHelper {
    public static final StatusCode resumeToken = new StatusCode("RESUME_TOKEN", 3);
    public static final StatusCode stateReg = new StatusCode("STATE_REG", 3);
    public static final StatusCode stateCompleted = new StatusCode("STATE_COMPLETED", 3);
    public static final StatusCode stateCancelled = new StatusCode("STATE_CANCELLED", 3);
    public static final StatusCode noResult = new StatusCode("NO_RESULT", 3);
    public static final StatusCode paramClause0 = new StatusCode("PARAM_CLAUSE_0", 3);
    public static final IntBox dispatcherHolder = new IntBox(23);
    public static final Feature appSetIdFeature = new Feature("app_set_id", 1);
    public static final Feature[] features = {appSetIdFeature};
    /**
     * Filled lazily by isTraceEnabled's reflective path; while it stays null that path is retried
     * on each call, and traceTagApp holds the tag passed to it.
     */
    public static Method isTagEnabledMethod = null;
    public static long traceTagApp = 0;

    public abstract InputFilter[] applyFilters(InputFilter[] inputFilterArr);

    public abstract void setActive(boolean z);

    public abstract void setTracing(boolean z);

    /**
     * Returns a CompletableValue already completed with obj rather than one to be completed later.
     */
    public static final CompletableValue wrapValue(Object obj) {
        CompletableValue completableValue = new CompletableValue();
        completableValue.complete(obj);
        return completableValue;
    }

    /**
     * Builds a dot-separated key from source.n, a number derived from the int i, the converted
     * duration j, then source.n0 and num. Codes 1 to 7 map to 0 to 6, codes 8 and 9 keep their
     * value, so 7 never appears; any other code throws. Example: n "ad", i 3 and a converted value
     * of 500 give "ad.2.500" before n0 and num are considered.
     */
    public static String buildKey(ads_mobile_sdk.l2 source, int i, long j, Integer num) {
        String key;
        if (i == 0) {
            // throw null raises NullPointerException for i == 0, and this check runs before the
            // null-source check.
            throw null;
        }
        if (source == null) {
            // A null source gives an empty key for any nonzero i instead of an error.
            return "";
        }
        String str = source.n0;
        String str2 = source.n;
        int i2 = 0;
        switch (i) {
            case 1:
                break;
            case 2:
                i2 = 1;
                break;
            case 3:
                i2 = 2;
                break;
            case 4:
                i2 = 3;
                break;
            case 5:
                i2 = 4;
                break;
            case 6:
                i2 = 5;
                break;
            case 7:
                i2 = 6;
                break;
            case 8:
                i2 = 8;
                break;
            case 9:
                i2 = 9;
                break;
            default:
                throw null;
        }
        long converted = DurationFlag.convert(j);
        String str3 = new StringBuilder(str2).append(".").append(i2).append(".").append(converted).toString();
        // num is appended only when n0 is non-empty; with an empty n0 the key stops after the
        // converted value even when num is set.
        if (str.length() > 0) {
            str3 = IndexUtil.join(str3, ".", str);
            if (num != null) {
                key = new StringBuilder(str3).append(".").append(num).toString();
                return key;
            }
        }
        key = str3;
        return key;
    }

    /**
     * Always makes the view non-clickable and non-focusable; for a non-empty string, decodes it as
     * Base64 image bytes and sets the bitmap, repeated in both directions, as the view background.
     * Missing resources, missing display metrics or invalid Base64 return early and leave the
     * background untouched.
     */
    public static void setBase64Background(Context context, View view, String str) {
        view.setClickable(false);
        view.setFocusable(false);
        if (!TextUtils.isEmpty(str)) {
            Context applicationContext = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            Resources resources = (applicationContext != null ? applicationContext : context).getResources();
            if (resources == null) {
                return;
            }
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics == null) {
                return;
            }
            byte[] decode;
            try {
                // Flag 0 is Base64.DEFAULT; malformed input raises IllegalArgumentException,
                // caught below.
                decode = Base64.decode(str, 0);
                decode.getClass();
            } catch (IllegalArgumentException e) {
                return;
            }
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, decodeByteArray);
            // Draws the bitmap at the display's density, which sets the tile size on screen.
            bitmapDrawable.setTargetDensity(displayMetrics.densityDpi);
            Shader.TileMode tileMode = Shader.TileMode.REPEAT;
            bitmapDrawable.setTileModeXY(tileMode, tileMode);
            view.setBackground(bitmapDrawable);
        }
    }

    /**
     * Reads the rank at callback.rankIndex from callback.ranks, an int array, and joins the rank
     * label, the separator, the rank, a newline and callback.description. A rank outside 1 to
     * 999999 shows "--": 42 shows "42", while 0 or 1000000 shows "--".
     */
    public static String buildRankText(Context context, FontCallback callback) {
        int i = ((int[]) callback.ranks)[callback.rankIndex];
        return (new StringBuilder().append(context.getString(R.string.rank)).append(UApp.labelSeparator(true)).append((i <= 0 || i >= 1000000) ? "--" : Integer.valueOf(i)).append('\n').toString() + ((String) callback.description));
    }

    /**
     * Casts the value to RefCountedNode unless it is the GamesLog.MARKER sentinel; in that case
     * Check.stateError is called, and null is returned if that call returns.
     */
    public static final RefCountedNode unwrapSegment(Object obj) {
        if (obj != GamesLog.MARKER) {
            return (RefCountedNode) obj;
        }
        Check.stateError("Does not contain segment");
        return null;
    }

    /**
     * Returns the value of intercepted() when the continuation is an rr and that value is
     * non-null, else the continuation itself; getClass() makes a null argument throw.
     */
    public static pr interceptedContinuation(pr continuation) {
        pr intercepted;
        continuation.getClass();
        rr continuationImpl = continuation instanceof rr ? (rr) continuation : null;
        return (continuationImpl == null || (intercepted = continuationImpl.intercepted()) == null) ? continuation : intercepted;
    }

    /**
     * True only for the same GamesLog.MARKER sentinel that unwrapSegment refuses to cast.
     */
    public static final boolean isSuspended(Object obj) {
        return obj == GamesLog.MARKER;
    }

    /**
     * Uses Trace.isEnabled while no reflective method is cached. If that API is missing and throws
     * NoSuchMethodError or NoClassDefFoundError, it falls back to reading Trace.TRACE_TAG_APP and
     * calling isTagEnabled through reflection.
     */
    public static boolean isTraceEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError e) {
        } catch (NoClassDefFoundError e2) {
        }
        // Reached when Trace.isEnabled threw one of the two errors, or when the method is already
        // cached; once cached, later calls skip Trace.isEnabled and come straight here.
        try {
            if (isTagEnabledMethod == null) {
                // getLong(null) reads the static field; if this or the method lookup throws,
                // isTagEnabledMethod stays null and the next call retries.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagApp))).booleanValue();
        } catch (Exception e3) {
            // Lookup or access failures, meaning anything other than an exception thrown inside
            // isTagEnabled, are logged at verbose level and count as tracing disabled.
            if (!(e3 instanceof InvocationTargetException)) {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e3);
                return false;
            }
            Throwable cause = e3.getCause();
            if (cause instanceof RuntimeException) {
                // An exception thrown by isTagEnabled itself is unwrapped: a RuntimeException is
                // rethrown as is, and any other cause goes to ErrorReport.propagate, with false
                // returned if that call returns.
                throw ((RuntimeException) cause);
            }
            ErrorReport.propagate(cause);
            return false;
        }
    }

    /**
     * Builds a ClauseRegistration from the request, a DelayValue of j, the RegisterFunction
     * singleton, NullInvocationHandler, the PARAM_CLAUSE_0 status and the handler, then submits it
     * to the same request with false. The invoker must be a ClauseHandler or the cast throws
     * ClassCastException.
     */
    public static final void launchDelayed(LoaderRequest nullFragment, long j, Invoker invoker) {
        DelayValue delayValue = new DelayValue(j);
        RegisterFunction registerFunction = RegisterFunction.INSTANCE;
        TextFormatter.checkArity(3, registerFunction);
        ClauseHandler clauseHandler = (ClauseHandler) invoker;
        ClauseRegistration registration = new ClauseRegistration(nullFragment, delayValue, registerFunction, NullInvocationHandler.INSTANCE, paramClause0, clauseHandler, null);
        int i = LoaderRequest.defaultMode;
        nullFragment.submit(registration, false);
    }

    /**
     * Opens the author dialog in one of three modes. Top-only mode has no author row and applies
     * when topOnly is set or a list of names is given. Own-profile mode applies to an empty
     * author, or an author equal to the stored session name while logged in. Otherwise it shows
     * another author, with favorite and trash toggles.
     */
    public static void showAuthorDialog(BaseActivity host, boolean topOnly, String author, AuthorDialogListener listener, AuthorClickHandler clickHandler, ArrayList arrayList, String note) {
        if (arrayList != null) {
            // A supplied list of names always forces top-only mode.
            topOnly = true;
        }
        // In top-only mode nick_name stays null, and the favorite and trash lookups are skipped.
        String nick_name = topOnly ? null : author;
        boolean isSelf = topOnly ? false : TextUtils.isEmpty(nick_name);
        if (!topOnly) {
            if (isSelf) {
                // An empty author name stands for the logged-in user's own profile
                if (!HermeticOverrides.isLoggedIn()) {
                    // Own-profile mode needs a login; without one no dialog is shown.
                    return;
                }
                nick_name = UApp.instance.getPref("user_session_name", "");
            } else if (HermeticOverrides.isLoggedIn() && CommonUtils.equalsOrBothEmpty(nick_name, UApp.instance.getPref("user_session_name", ""))) {
                // The named author matches the logged-in user's stored session name, so the dialog
                // switches to own-profile mode.
                isSelf = true;
            }
        }
        // The session id is read only in own-profile mode, where it becomes the request parameter.
        String sessionId = isSelf ? UApp.instance.getPref("user_session_id", null) : null;
        LimitedLinearLayout layout = (LimitedLinearLayout) ((LayoutInflater) host.getSystemService("layout_inflater")).inflate(R.layout.dlg_author, null);
        UApp.styleViews(layout, false);
        BaseActivity.enableSoundFxReqByPref(layout);
        CustomDialog.limitHeight(host, layout);
        Dialog dialog = new Dialog(host);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(layout);
        // The starting favorite and trash states are kept both as plain booleans and as
        // AtomicBooleans. The toggle listeners change the AtomicBooleans, and the dismiss listener
        // receives both the starting and the current states.
        boolean isFavorite = topOnly ? false : UApp.instance.authorFilters.isFavAuthor(nick_name);
        boolean isTrashed = topOnly ? false : UApp.instance.authorFilters.isTrashAuthor(nick_name);
        AtomicBoolean favorite = new AtomicBoolean(isFavorite);
        AtomicBoolean trashed = new AtomicBoolean(isTrashed);
        if (topOnly) {
            // 8 is View.GONE, so the whole author row is removed in top-only mode.
            layout.findViewById(R.id.authorHolder).setVisibility(8);
        } else {
            ((TextView) layout.findViewById(R.id.textAuthor)).setText(host.getString(R.string.Author) + UApp.labelSeparator(true) + nick_name);
            View filterButton = layout.findViewById(R.id.btnFilter);
            ImageButton favButton = (ImageButton) layout.findViewById(R.id.btnFavAuthor);
            ImageButton trashButton = (ImageButton) layout.findViewById(R.id.btnTrashAuthor);
            // In own-profile mode the favorite and trash buttons are hidden, so a user cannot
            // favorite or trash themselves.
            if (isSelf) {
                favButton.setVisibility(8);
                trashButton.setVisibility(8);
            } else {
                // DeferredAction runs once now and is shared by both toggle listeners; each
                // listener gets its own flag first and the other flag second, with modes 0 and 1.
                DeferredAction deferredAction = new DeferredAction(favButton, favorite, trashButton, trashed, 0);
                deferredAction.run();
                favButton.setOnClickListener(new ToggleClickListener(favorite, trashed, deferredAction, 0));
                trashButton.setOnClickListener(new ToggleClickListener(trashed, favorite, deferredAction, 1));
            }
            // The filter button is shown only when a listener is given.
            if (listener != null) {
                filterButton.setOnClickListener(new ViewSwitchListener(dialog, listener, nick_name, 0));
            } else {
                filterButton.setVisibility(8);
            }
        }
        View statsHolder = layout.findViewById(R.id.statsHolder);
        View progrHolder = layout.findViewById(R.id.progrHolder);
        TextView textStats = (TextView) layout.findViewById(R.id.textStats);
        TextView textBestAuthors = (TextView) layout.findViewById(R.id.textBestAuthors);
        ListView listView = (ListView) layout.findViewById(R.id.listTop);
        View btnTopAll = layout.findViewById(R.id.btnAuthorTopAll);
        View btnTopBW = layout.findViewById(R.id.btnAuthorTopBW);
        View btnTopColor = layout.findViewById(R.id.btnAuthorTopColor);
        String bestAuthorsLabel = host.getString(R.string.bestAuthors) + UApp.labelSeparator(false);
        // pages is shared by the adapter and the stats callback, so both see the same page lists.
        ArrayList pages = new ArrayList();
        AuthorAdapter authorAdapter = new AuthorAdapter();
        authorAdapter.primaryListener = new DialogItemClickListener(authorAdapter, 0);
        authorAdapter.secondaryListener = new DialogItemClickListener(authorAdapter, 1);
        authorAdapter.activity = host;
        authorAdapter.dialog = dialog;
        authorAdapter.pages = pages;
        authorAdapter.listener = listener;
        authorAdapter.clickHandler = clickHandler;
        authorAdapter.authorName = nick_name;
        authorAdapter.listView = listView;
        // The adapter is registered with SelectionActions.instance before either mode path runs.
        SelectionActions.instance.register(authorAdapter);
        authorAdapter.avatar = (AvaView) layout.findViewById(R.id.avatar);
        authorAdapter.avatar.setPadPerc(0.0f);
        // Stats mode: the stats area is hidden and the wait image starts spinning, and
        // AuthorStatsCallback receives the dialog, the views, the adapter and the shared pages
        // list.
        if (arrayList == null) {
            statsHolder.setVisibility(8);
            View imgWait = layout.findViewById(R.id.imgWait);
            imgWait.startAnimation(MA.createSpinAnimation(host, true));
            ArrayList params = new ArrayList();
            // The request parameter depends on the mode: top-only adds one through
            // MathUtil2.addParam, own profile sends the session id, and another author sends
            // nick_name.
            if (topOnly) {
                MathUtil2.addParam("", "", params);
            } else if (isSelf) {
                params.add(new FormField("", ""));
                params.add(new FormField("", sessionId));
            } else {
                params.add(new FormField("", ""));
                params.add(new FormField("", nick_name));
            }
            NetTask netTask = NetTask.start2(UApp.authorStatsRequest, params, null, null,
                    new AuthorStatsCallback(dialog, imgWait, progrHolder, statsHolder, pages, host, nick_name, topOnly, textStats,
                            authorAdapter, clickHandler, textBestAuthors, bestAuthorsLabel, listView, btnTopAll, btnTopBW, btnTopColor, layout));
            // The dismiss listener also gets the NetTask, together with the starting and current
            // toggle states.
            dialog.setOnDismissListener(new AuthorDialogDismissListener(topOnly, favorite, isFavorite, trashed, isTrashed, nick_name, host, listener, netTask, authorAdapter));
            dialog.show();
            UApp.instance.logEvent("open_authordlg");
            return;
        }
        // List mode: progress, stats text and the three top buttons are hidden (8 = GONE) and the
        // stats area is shown (0 = VISIBLE); the given names form one page.
        progrHolder.setVisibility(8);
        textStats.setVisibility(8);
        statsHolder.setVisibility(0);
        btnTopAll.setVisibility(8);
        btnTopBW.setVisibility(8);
        btnTopColor.setVisibility(8);
        ArrayList topList = new ArrayList();
        pages.add(topList);
        int size = arrayList.size();
        int i = 0;
        String ids = "";
        // Adds one NamedCounter per name and puts '~' before every name except the first in ids;
        // an element that is not a String throws ClassCastException.
        while (i < size) {
            Object item = arrayList.get(i);
            i++;
            String name = (String) item;
            topList.add(new NamedCounter(name));
            if (!ids.isEmpty()) {
                ids = ids.concat("~");
            }
            ids = StringJoin.concat(ids, name);
        }
        listView.setAdapter(authorAdapter);
        // A non-empty note goes on its own line after the best-authors label.
        textBestAuthors.setText(!CommonUtils.isNullOrEmpty(note) ? IndexUtil.join(bestAuthorsLabel, "\n", note) : bestAuthorsLabel);
        dialog.show();
        // The avatar request is sent only when ids is non-empty, and TopAvatarsCallback receives
        // topList and the adapter.
        if (!ids.isEmpty()) {
            ArrayList idParams = new ArrayList();
            MathUtil2.addParam("ids", ids, idParams);
            NetTask.start2(UApp.usersRequest, idParams, null, null, new TopAvatarsCallback(topList, authorAdapter));
        }
    }

    /**
     * Invokes flowPayload with obj and a wrapped continuation and returns its result directly. A
     * context equal to EmptyContext.INSTANCE gets a RestrictedContinuation, and any other context
     * gets a ContextContinuation carrying that context.
     */
    public static Object startCoroutineUndispatched(FlowPayload flowPayload, Object obj, pr continuation) {
        flowPayload.getClass();
        ServiceContainer context = continuation.getContext();
        if (context == EmptyContext.INSTANCE) {
            BaseContinuation restricted = new RestrictedContinuation(continuation);
            if (continuation != null && continuation.getContext() != EmptyContext.INSTANCE) {
                Check.argumentError("Coroutines with restricted suspension must have EmptyCoroutineContext");
                throw null;
            }
            TextFormatter.checkArity(2, flowPayload);
            return ((FlowPayload) flowPayload).invoke(obj, restricted);
        }
        ContextContinuation contextual = new ContextContinuation(continuation, context);
        TextFormatter.checkArity(2, flowPayload);
        return ((FlowPayload) flowPayload).invoke(obj, contextual);
    }

    /**
     * Scans the first i elements, reports only the first null through Logger3.reportNull as "at
     * index N", and stops there. The builder's capacity is the index's digit count plus 9, the
     * length of "at index ". An i of zero or below checks nothing.
     */
    public static void checkNonNullElements(int i, Object[] objArr) {
        for (int i2 = 0; i2 < i; i2++) {
            if (objArr[i2] == null) {
                Logger3.reportNull(IndexUtil.appendIndex(i2, "at index ", new StringBuilder(String.valueOf(i2).length() + 9)));
                return;
            }
        }
    }

    /**
     * A buffer that is not direct goes to Check.argumentError with a fixed message.
     */
    public static void checkDirect(ByteBuffer byteBuffer) {
        if (!byteBuffer.isDirect()) {
            Check.argumentError("byteBuffer must be a direct ByteBuffer.");
        }
    }

    /**
     * Runs String.format only when the check fails, so passing arguments instead of a built string
     * costs nothing on success.
     */
    public static void checkArgument(boolean z, String str, Object... objArr) {
        if (!z) {
            throw new IllegalArgumentException(String.format(str, objArr));
        }
    }
}
