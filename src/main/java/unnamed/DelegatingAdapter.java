/*
 * One adapter class serves many unrelated callback interfaces. Each instance holds a kind code and
 * a single delegate object, and most interface methods cast that delegate to the type they need
 * and forward to it. Constructors fix the pairing, such as kind 12 with an Integer array or kind 3
 * with the cached settings file. Calling a method meant for another pairing fails with
 * ClassCastException. Only onChanged, get, onNameEntered and the byte-tagged constructor branch on
 * kind. validateProductList is the only member that replaces the delegate after construction.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.datastore.core.CorruptionException;

import com.google.android.gms.common.ConnectionResult;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONObject;

public class DelegatingAdapter implements SolveCallback, i8, ag, em, OnMapChangeListener, t6, h70, co, dg0, jg1, ja, WordSlice, it1, t2, h12, r62, lv1, yf, ba1, AuthorDialogListener {
    /**
     * Every adapter built through the byte-tagged constructor places this same instance in its gt2
     * array.
     */
    public static final zp3 LOCK = new zp3();
    /**
     * Fixed at construction. Kind 2 is used by both the EditTextHost and bg constructors, so the
     * kind alone does not tell which delegate is held.
     */
    public final int kind;
    /**
     * Not final: validateProductList swaps it for h63.q(productList) once the list passes its
     * checks.
     */
    public Object delegate;

    public DelegatingAdapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public DelegatingAdapter(EditTextHost editText) {
        this(2, editText);
    }

    /**
     * Every slot starts null, and transformIndex returns 0 for a null slot.
     */
    public DelegatingAdapter(int size) {
        this(12, new Integer[size]);
    }

    /**
     * The settings file sits in the directory held by config.c; loadCachedSettings reads it back.
     */
    public DelegatingAdapter(x90 config) {
        this(3, new File((File) config.c, "com.crashlytics.settings.json"));
    }

    public DelegatingAdapter(es2 es, tr2 owner) {
        this(29, owner);
    }

    public DelegatingAdapter(u7 source) {
        this(8, new ColorPreset(source));
    }

    /**
     * A null bridge throws NullPointerException here rather than at the first callback.
     */
    public DelegatingAdapter(bg bridge) {
        this(2, Objects.requireNonNull(bridge));
    }

    /**
     * The byte tag only selects this overload. Kind 19 leaves delegate null. Any other kind stores
     * a gt2 built with code 15 over at3.w and LOCK.
     */
    public DelegatingAdapter(int kind, byte tag) {
        this.kind = kind;
        switch (kind) {
            case 19:
                return;
            default:
                // reading these static fields makes sure their classes are initialised
                int loaded = vw3.a;
                gt2 factory = new gt2(15, new gz3[]{at3.w, LOCK});
                Charset utf8 = ky3.a;
                this.delegate = factory;
                return;
        }
    }

    private void releaseState() {
    }

    private void resetState() {
    }

    /**
     * Kind 14 makes get return the instance unchanged. For null, the message goes to sy1.p, and
     * null is returned if that call comes back.
     */
    public static DelegatingAdapter wrapNonNull(Object instance) {
        if (instance != null) {
            return new DelegatingAdapter(14, instance);
        }
        sy1.p("instance cannot be null");
        return null;
    }

    /**
     * A result whose g is 0 asks the client for its remote service with its own scopes. Any other
     * code goes to the zzl() listener, which may be absent.
     */
    @Override
    public void a(ConnectionResult connectionResult) {
        boolean success = connectionResult.g == 0;
        bg client = (bg) this.delegate;
        if (success) {
            client.getRemoteService(null, client.getScopes());
            return;
        }
        if (client.zzl() != null) {
            client.zzl().onConnectionFailed(connectionResult);
        }
    }

    @Override
    public Object b(CorruptionException ex) {
        return ((od0) this.delegate).invoke(ex);
    }

    /**
     * Invokes the stored Method on suppressed with failure as its argument, skipping the call when
     * both are the same object. If that reflective call throws, its exception is dropped and a
     * warning naming the resource is logged with failure attached.
     */
    @Override
    public void c(Closeable resource, Throwable suppressed, Throwable failure) {
        if (suppressed != failure) {
            try {
                ((Method) this.delegate).invoke(suppressed, failure);
            } catch (Throwable invokeFailure) {
                dm.a.log(Level.WARNING, "Suppressing exception thrown when closing " + resource, failure);
            }
        }
    }

    /**
     * Hands the factory's raw result and the wanted interface class to xh.c, then casts what comes
     * back. getProfileStore, getStatics and getWebkitToCompatConverter follow the same pattern.
     */
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) xh.c(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    /**
     * The config is wrapped as MultiTypeHolder kind 28. The callback is wrapped as gk kind 12
     * inside MultiRoleAdapter kind 27. Each is then passed through wh before startUpWebView.
     */
    @Override
    public void d(t62 config, gk configCallback) {
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface) this.delegate;
        factory.startUpWebView(new wh(new MultiTypeHolder(28, config)), new wh(new MultiRoleAdapter(27, new gk(12, configCallback))));
    }

    @Override
    public Iterator e(nf separators, CharSequence input) {
        return new ft1(this, separators, input);
    }

    /**
     * Kind 17 is MainActivity's sign-in callback: a changed account is handled as a finished sync
     * (MultiRoleAdapter kind 19 does that for MainActivity); the publish callback's change is setEnabled.
     */
    @Override
    public void onChanged(boolean reload) {
        if (this.kind == 17) {
            new MultiRoleAdapter(19, this.delegate).onSyncFinished(reload);
        } else {
            setEnabled(reload);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // the comments panel after a login (DismissActionListener 1's target is a CommentDialogs.CommentDialog)
        CommentDialogs.CommentDialog b = (CommentDialogs.CommentDialog) ((DismissActionListener) this.delegate).target;
        // only true has an effect: the session name is stored before the list is refreshed
        if (enabled) {
            b.userName = HermeticOverrides.getSessionName();
            b.refreshList(true);
        }
    }

    @Override
    public String[] g() {
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    /**
     * Kind 14 returns the wrapped instance itself. Other kinds call get on the jg1 delegate, cast
     * the value to rr1 and return a new ActivityLifecycleObserver each time.
     */
    @Override
    public Object get() {
        switch (this.kind) {
            case 14:
                return this.delegate;
            default:
                return new ActivityLifecycleObserver((rr1) ((jg1) this.delegate).get());
        }
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return (ProfileStoreBoundaryInterface) xh.c(ProfileStoreBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getProfileStore());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) xh.c(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) xh.c(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getWebkitToCompatConverter());
    }

    @Override
    public void onIdle() {
    }

    /**
     * Code 0 never shows a dialog: a hint-locked game gets the solution applied, and any other
     * game gets its board restored. Every other code builds a message in bracket markup and shows
     * it. Code 2 also applies the solution first.
     */
    @Override
    public void showSolveResult(HintFinder ws, int i, PuzzleInfo ps) {
        GA b = (GA) this.delegate;
        if (i == 0) {
            if (b.isHintLocked) {
                b.applySolution(ws, true);
                return;
            }
            b.restoreBoard();
            return;
        }
        if (i == 2) {
            int[] zoomLevels = GA.ZOOM_LEVELS;
            b.applySolution(ws, false);
        }
        String t = b.gameState.getLegendText();
        // The message opens with a bold result heading and a left-align tag; every later step
        // appends to it.
        String modal = ("[b]" + b.getString(R.string.result) + ":[/b]\n").concat("[align:left]\n");
        boolean uniqueFound = BaseGame.isUniqueResult(i);
        String fullStop = b.getString(R.string.full_stop);
        if (uniqueFound) {
            modal = modal + "[legend:ic_done]" + b.getString(R.string.unique_solution_found) + fullStop + "\n";
        }
        // Legend text and the outcome explanation are left out for codes 4 and 5, or when there is
        // no legend. A blank line separates them from the unique-solution line.
        if (t != null && i != 4 && i != 5) {
            if (uniqueFound) {
                modal = modal + "\n";
            }
            modal = modal + t;
            switch (i) {
                case 1:
                    modal = modal + b.getString(R.string.solve_not_found) + fullStop;
                    break;
                case 2:
                    modal = modal + b.getString(R.string.solve_multi) + fullStop;
                    break;
                // Codes 3, 6, 7 and 8 add a longer explanation inside an [sdesc] section after a
                // blank line.
                case 3: {
                    String modal3 = lz0.p(modal + b.getString(R.string.solve_trivial), fullStop, "\n\n[sdesc]");
                    String modal4 = modal3 + b.getString(R.string.solve_trivial_hint) + "\n\n";
                    modal = modal4 + b.getString(R.string.solve_trivial_hint2_color_back) + "[/sdesc]";
                    break;
                }
                case 6: {
                    String modal3 = lz0.p(modal + b.getString(R.string.solve_contradictions) + " (" + b.getString(R.string.trial_and_error) + ")", fullStop, "\n\n[sdesc]");
                    String modal4 = modal3 + b.getString(R.string.solve_difficult_hint) + "\n";
                    modal = modal4 + b.getString(R.string.simplify_hint) + "[/sdesc]";
                    break;
                }
                case 7: {
                    String modal3 = lz0.p(modal + b.getString(R.string.solve_recursion), fullStop, "\n\n[sdesc]");
                    String modal4 = modal3 + b.getString(R.string.solve_difficult_hint) + "\n";
                    modal = modal4 + b.getString(R.string.simplify_hint) + "[/sdesc]";
                    break;
                }
                case 8: {
                    String modal3 = lz0.p(modal + b.getString(R.string.solve_true_nonogram), fullStop, "\n\n[sdesc]");
                    modal = modal3 + b.getString(R.string.solve_true_nonogram_desc) + "[/sdesc]";
                    break;
                }
                case 9:
                    modal = modal + b.getString(R.string.symmetry) + fullStop;
                    break;
                case 10:
                    modal = modal + b.getString(R.string.solve_coloring_few) + fullStop;
                    break;
                case 11:
                    // With ps.hasDetails, the text from GA.buildShareText takes the place of the
                    // coloring note.
                    if (ps.hasDetails) {
                        modal = modal + GA.buildShareText(b, ps, false);
                    } else {
                        modal = lz0.r(new StringBuilder(modal).append(b.getString(R.string.solve_coloring_lot)).append(" (").append(b.getString(R.string.coloring)), ")", fullStop);
                    }
                    break;
                case 12:
                    modal = lz0.r(new StringBuilder(modal).append(b.getString(R.string.solve_mosaic_desc)).append(" (").append(b.getString(R.string.mosaic)), ")", fullStop);
                    break;
                default:
                    break;
            }
        }
        // The too-many note always follows a blank line. A message not ending in a newline gets
        // two newlines; one already ending in a newline gets one more.
        if (ps.tooMany) {
            if (!modal.endsWith("\n")) {
                modal = modal + "\n";
            }
            modal = StringUtil.builderOf(modal + "\n", "[bullet_pad]").append(b.getString(R.string.too_many_1111)).append("[/bullet_pad]").toString();
        }
        // SpanTextUtils turns the bracket tags into spans on the builder before the dialog shows
        // it.
        SpannableStringBuilder builder = new SpannableStringBuilder(modal);
        SpanTextUtils.applyMarkup(b, builder);
        CustomDialog.showDecoratedDialog(b, builder, false, null, false, false, false, 0, null, false, 0, false, false, false, null);
    }

    @Override
    public void onSelectionChanged(int selectedIndex) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    /**
     * Both kinds store the entered text as MA.currentFilter first. Kind 10 then dismisses the ve0
     * held in the listener's first field, and any other kind opens the game screen.
     */
    @Override
    public void onNameEntered(String hero) {
        switch (this.kind) {
            case 10:
                MA.currentFilter = hero;
                ((ve0) ((ActionClickListener) this.delegate).first).dismiss();
                return;
            default:
                MA.currentFilter = hero;
                MainActivity b = (MainActivity) this.delegate;
                int i = MainActivity.DEFAULT_FLAG;
                b.openGameScreen();
                return;
        }
    }

    /**
     * b.getClass() throws NullPointerException on a null delegate. Nothing is logged when z63.c
     * holds "clx" or z63.b holds "_ae".
     */
    @Override
    public void m(Bundle bundle) {
        q6 b = (q6) this.delegate;
        b.getClass();
        if (z63.c.contains("clx") || z63.b.contains("_ae")) {
            return;
        }
        // events that already carry one of the reserved keys are not logged
        gj1 keys = z63.d;
        int size = keys.d;
        for (int i = 0; i < size; i++) {
            if (bundle.containsKey((String) keys.get(i))) {
                return;
            }
        }
        // The caller's bundle is changed in place: "_r" is set to 1 before b.a.logEvent receives
        // it with "clx" and "_ae".
        bundle.putLong("_r", 1L);
        b.a.logEvent("clx", "_ae", bundle);
    }

    @Override
    public void onScale(int i, float f) {
    }

    /**
     * Only the C and E views whose bottom padding differs from i are touched. setPadding also sets
     * their left, top and right padding to 0.
     */
    @Override
    public void applyBottomPadding(int i, boolean z) {
        q22 b = (q22) this.delegate;
        View view = b.C;
        if (view != null && view.getPaddingBottom() != i) {
            b.C.setPadding(0, 0, 0, i);
        }
        View view2 = b.E;
        if (view2 != null && view2.getPaddingBottom() != i) {
            b.E.setPadding(0, 0, 0, i);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        ((th0) this.delegate).v();
    }

    @Override
    public void onConnectionSuspended(int i) {
        ((th0) this.delegate).onConnectionSuspended(i);
    }

    /**
     * Success calls o() on the a field of the task's b, read as lw1.
     */
    @Override
    public void onSuccess(Object obj) {
        tr2 task = (tr2) this.delegate;
        ((lw1) task.b).a.o();
    }

    /**
     * Builds a no-backup database helper from config's name (c) and callback (d). Checks run
     * callback first, then context, then name. A failing check passes its message to Check.j, and
     * the method returns null if that call returns. The new hh carries true as its last argument.
     */
    @Override
    public mv1 p(hh config) {
        Context b = (Context) this.delegate;
        String name = (String) config.c;
        o81 callback = (o81) config.d;
        mv1 helper = null;
        if (callback == null) {
            Check.j("Must set a callback to create the configuration.");
        } else {
            if (b != null) {
                if (TextUtils.isEmpty(name)) {
                    Check.j("Must set a non-null database name to a configuration that uses the no backup directory.");
                } else {
                    hh noBackupConfig = new hh(b, name, callback, true);
                    helper = new id0((Context) noBackupConfig.b, (String) noBackupConfig.c, (o81) noBackupConfig.d, noBackupConfig.a);
                }
            } else {
                Check.j("Must set a non-null context to create the configuration.");
            }
        }
        return helper;
    }

    @Override
    public Object resolve(String key) {
        return ((zi) this.delegate).i(key, null);
    }

    /**
     * Acts only for an offline source whose adapter exists. Example: oldOk equal to newOk with
     * sortMode 5 just notifies the adapter; with sortMode 8 it falls through to refreshList2
     * without a reset. A change in ok state always resets selection mode before refreshList2.
     */
    @Override
    public void refreshBoard(boolean oldOk, boolean newOk) {
        MA b = (MA) this.delegate;
        if (b.isOfflineSource() && b.adapter != null) {
            if (b.currentFilterIndex == 20) {
                b.updateTitleAndIcon();
            }
            if (oldOk == newOk) {
                int i = b.sortMode;
                if (i != 27 && i != 8 && i != 21 && i != 13) {
                    b.adapter.notifyDataSetChanged();
                    return;
                }
            }
            if (oldOk != newOk) {
                b.resetSelectionMode();
            }
            b.refreshList2();
        }
    }

    @Override
    public void notifyUser(String ofiResId) {
        MA b = (MA) this.delegate;
        int i = MA.pendingPage;
        b.openSearch(5, ofiResId);
    }

    /**
     * Writes object as JSON with the four settings from the eu0 delegate, then flushes. An
     * IOException is caught, so whatever was written before the failure, possibly nothing, is
     * returned.
     */
    public String toJsonString(Object object) {
        StringWriter stringWriter = new StringWriter();
        try {
            eu0 d = (eu0) this.delegate;
            xu0 xu = new xu0(stringWriter, d.a, d.b, d.c, d.d);
            xu.h(object);
            xu.j();
            xu.b.flush();
        } catch (IOException e) {
        }
        return stringWriter.toString();
    }

    // swaps the two nibbles of every byte of the stored value, then XORs it with a fixed mask
    public int transformIndex(int i) {
        Integer value = ((Integer[]) this.delegate)[i];
        if (value == null) {
            return 0;
        }
        // Example: 0x12 swaps to 0x21, then 0x21 ^ 0x3693cad = 0x3693c8c. The unsigned shift keeps
        // the top nibble from spreading sign bits. An index outside the array throws.
        int intValue = value;
        return ((intValue & 0xf0f0f0f) << 4 | (0xf0f0f0f0 & intValue) >>> 4) ^ 0x3693cad;
    }

    /**
     * Returns the JSON from the settings file, or null when the file is missing or cannot be read
     * or parsed; errors are logged, not thrown. The finally block passes the stream to no.o even
     * when it is still null because the file was missing.
     */
    public JSONObject loadCachedSettings() {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }
        FileInputStream fileInputStream = null;
        try {
            File b = (File) this.delegate;
            if (!b.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }
                return null;
            }
            fileInputStream = new FileInputStream(b);
            String string = no.O(fileInputStream);
            return new JSONObject(string);
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e);
            return null;
        } finally {
            no.o(fileInputStream, "Error while closing settings cache file.");
        }
    }

    /**
     * Needs a non-empty list whose products share one b type, not counting "play_pass_subs".
     * Example: types subs and play_pass_subs leave a set of one, so the list is kept via h63.q.
     * Types subs and inapp give two, so Check.j gets the message and delegate stays as it was.
     */
    public void validateProductList(ArrayList productList) {
        if (productList == null || productList.isEmpty()) {
            Check.j("Product list cannot be empty.");
            return;
        }
        HashSet productTypeSet = new HashSet();
        Iterator iterator = productList.iterator();
        while (iterator.hasNext()) {
            hh1 product = (hh1) iterator.next();
            if (!"play_pass_subs".equals(product.b)) {
                productTypeSet.add(product.b);
            }
        }
        if (productTypeSet.size() > 1) {
            Check.j("All products should be of the same product type.");
        } else {
            this.delegate = h63.q(productList);
        }
    }
}
