/*
 * A base for the app's screens that builds the content view, topped by an inflated app bar, and
 * fills the bar with buttons, icons and a title. It also applies window, locale and orientation
 * settings and loads a banner ad. setupActionBar must run first, because every bar method returns
 * early while appBar is null. Lifecycle and result events are fanned out to the BaseFragment
 * objects in the listener set. Each ad load and teardown raises a request counter, and loadAd
 * hands the new number to its async listener. Many static and instance methods near the end are
 * alternate names that only forward to the methods above.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.mimeno.jcross.ErrorActivity;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public abstract class BaseActivity extends com.mimeno.jcross.BaseAdActivity {
    public static final int NO_FLAGS = 0;

    public boolean orientationLocked = false;
    /**
     * Holds BaseFragment objects, cast as such in every dispatch loop; being a HashSet, the
     * dispatch order is unspecified and a fragment added twice is held once.
     */
    public final HashSet listeners = new HashSet();
    /** the listeners, under the names of the result handlers that register there */
    public final HashSet activityResultListeners = listeners, resultHandlers = listeners;
    /**
     * popup and activePopup are only declared here; the popup that dismissPopup closes is tracked
     * through popupRef.
     */
    public Object popup, activePopup;
    public long popupDismissTime;
    /**
     * Set true together in onResume and cleared together at the start of onPause.
     */
    public boolean inForeground, active;
    public final ArrayList activeScreens = new ArrayList();
    public Handler handler; //created lazily in obtainHandler()
    public int appBarHeight;
    public LinearLayout contentLayout;
    public Context appContext;
    public long lastActionTime;
    /**
     * The rotation mode last applied in onStart (0 means unspecified), so setRequestedOrientation
     * is called only when the computed mode differs from it.
     */
    public int appliedOrientation = 0;
    public int pendingFlag;
    public boolean compactBar;
    public LinearLayout appBar;
    /**
     * pendingRefresh, popupDismissTime and lastTapTime are not read or written by the methods
     * here.
     */
    public boolean pendingRefresh;
    public boolean started;
    public AdView adView;  // AdMob's AdView
    /**
     * Raised by destroyAd and again by loadAd, so each new load gets a number higher than any
     * number handed to an earlier listener.
     */
    public int adRequestCount;  // Counter to track ad requests
    public boolean resumed;
    public boolean privacyFormShown;
    public boolean adsDisabled;
    /**
     * Maps an Integer drawable id to the sized drawable built by setBarDrawable; the bounds are
     * fixed on first use, so a later call with the same id but a different noPad reuses the first
     * size.
     */
    public final HashMap drawableCache = new HashMap();
    /**
     * A weak reference to the one popup registered by addPopup; dismissPopup clears it.
     */
    public WeakReference popupRef;
    public long lastTapTime;

    /**
     * One shared click listener, attached to every button made by addBarButtonFull.
     */
    public final AppBarClickListener clickListener = new AppBarClickListener(this, 1);
    /**
     * Attached to bar buttons only when their long-click id is non-zero.
     */
    public final LongClickListener longClickListener = new LongClickListener(3, this);

    /**
     * Integer.MIN_VALUE as a color is 0x80000000, half-transparent black; the left drawable is
     * mutated so the half-alpha multiply filter does not reach other drawables sharing its state,
     * and setting it back clears the top, right and bottom drawables.
     */
    public static void disableView(TextView txt) {
        txt.setEnabled(false);
        txt.setTextColor(Integer.MIN_VALUE);
        Drawable drw = txt.getCompoundDrawables()[0];
        if (drw != null) {
            drw.mutate();
            drw.setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
            txt.setCompoundDrawables(drw, null, null, null);
        }
    }

    /**
     * A longClickButtonId of 0 removes the long-click listener but still stores 0 as the button's
     * mode.
     */
    public final void setBarButtonLongClick(int imageButtonId, int longClickButtonId) {
        if (appBar == null) return;
        View btn = appBar.findViewById(imageButtonId);
        if (btn != null && btn instanceof AppBarButton) {
            ((AppBarButton)btn).longClickMode = longClickButtonId;
            btn.setOnLongClickListener(longClickButtonId == 0 ? null : longClickListener);
        }
    }

    public final void setBarButtonVisible(int btnId, boolean visible, boolean enabled) {
        if (appBar == null) return;
        View btn = appBar.findViewById(btnId);
        // an overflow entry (MA.addActionItem) stays out of the bar; enabled lists it in the menu
        if (btn instanceof ProgressController) { ((ProgressController) btn).visible = enabled; return; }
        // GONE removes the button from the bar's layout rather than leaving a blank gap; enabled
        // is only recorded, and only on an AppBarButton.
        if (btn != null) btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (btn instanceof AppBarButton) ((AppBarButton)btn).enabled = enabled;
    }

    public void onMenuItemSelected(int itemId) {
    }

    public final void setBarDrawable(TextView txt, int drawableId, boolean noPad) {
        //drawables are copied from their constant state and cached by id
        if (txt == null) return;
        if (drawableId == 0) {
            txt.setCompoundDrawables(null, null, null, null);
            return;
        }
        Integer I = drawableId;
        Drawable b = (Drawable) drawableCache.get(I);
        if (b == null) {
            b = getResources().getDrawable(drawableId);
            // If the resource drawable has no constant state the call throws, the exception is
            // swallowed and the resource drawable itself is sized and cached.
            try {
                b = b.getConstantState().newDrawable(getResources());
            } catch (Exception unused) {}

            // Example: bar_nsolved_sz of 40 px with noPad gives a height of 28; a 48x24 intrinsic
            // drawable then gets width 28*48/24 = 56, keeping its aspect ratio.
            int origW = b.getIntrinsicWidth();
            int origH = b.getIntrinsicHeight();
            final float dim = getResources().getDimension(R.dimen.bar_nsolved_sz) * (noPad ? 0.7f : 0.6f);
            b.setBounds(0, 0, (int) (dim * origW / origH), (int) dim);
            drawableCache.put(I, b);
        }
        txt.setCompoundDrawables(b, null, null, null);
    }

    /**
     * Returns true after opening ErrorActivity and finishing this screen, so a caller can stop its
     * own setup.
     */
    public final boolean showErrorIfAny() {
        if (UApp.instance.loadError != null) {
            startActivity(new Intent(this, ErrorActivity.class));
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLocalClassName();
        UApp app = UApp.instance;
        // The click-sound preference is reread here and again in onStart, so a change made on
        // another screen takes effect.
        app.clickSound = app.getPrefBool("click_sound_on", true);
        // On API 36 and above, every screen but MainActivity registers a back callback at priority
        // 0.
        if (Build.VERSION.SDK_INT >= 36 && !(this instanceof MainActivity)) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackCallback(2, this));
        }
    }

    public void onAppBarCreated() {
    }

    public void onRefreshRequested() {
    }

    /**
     * Walks the view tree depth-first and sets the same flag on the root and on every descendant.
     */
    public static void setSoundEffectsRecursive(View root, boolean flag) {
        if (root == null) return;
        root.setSoundEffectsEnabled(flag);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setSoundEffectsRecursive(vg.getChildAt(i), flag);
            }
        }
    }

    public static void enableSoundFxReqByPref(View root) {
        setSoundEffectsRecursive(root, UApp.instance.clickSound);
    }

    public static void adjustTopPanelForInsets(Window w, View root, boolean secondHalf, int tag, boolean adjustNavigationBar, InsetsListener l) {
        // Below API 35 the root's insets listener is left as it is.
        if (Build.VERSION.SDK_INT < 35) return;

        root.setOnApplyWindowInsetsListener(new InsetsApplier(secondHalf, adjustNavigationBar, w, l, tag));
    }

    public static boolean isFullscreenMode() {
        final UApp app = UApp.instance;
        final int val = app.getPrefInt(1, "fullscreen_mode");
        // Any stored value of 1 or more counts as fullscreen.
        return val >= 1;
    }

    public void onFullscreenChanged(boolean isFullscreen) {
    }

    public static void applyFullscreenFlag(Window w) {
        final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The mask limits the change to FLAG_FULLSCREEN: it is set in fullscreen mode and cleared
        // otherwise, and other window flags are untouched.
        w.setFlags(isFullscreenMode() ? flag : 0, flag);
    }

    public static void applyStatusBarStyle(Context ctx, Window w) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and translucent status cleared, for the
        // window's status bar color to be drawn.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT < 35) {
            w.setStatusBarColor(ctx.getResources().getColor(R.color.status_bar_color));
        }
    }

    /**
     * Brings the process default locale in line with the app language, then sets the
     * recents-screen label and color; resId -1 leaves the title alone, 0 sets the app name, and
     * any other value sets that string.
     */
    public static void applyTaskAppearance(Activity act, int resId) {
        UApp.instance.updateLanguage();

        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage(); //always in lowercase
        if (!NativeCore.equalsOrBothEmpty(lang, UApp.instance.language))
            Locale.setDefault(new Locale(UApp.instance.language));

        UApp.applyLocale(act);

        String s = act.getString(R.string.app_name);
        int themeColor = act.getResources().getColor(R.color.color_primary);
        act.setTaskDescription(new ActivityManager.TaskDescription(s, null, themeColor));

        if (resId != -1)
            act.setTitle(resId == 0 ? R.string.app_name : resId);
    }

    public final View setupActionBar(int layoutId, boolean simple, boolean goBtnOrClassicIcon, boolean largeIcon, boolean secondHalf, int insets, boolean adjustNavigationBar, InsetsListener l) {
        // The bar state is reset so that a second call rebuilds the screen from scratch instead of
        // reusing a bar from an earlier layout.
        this.appBar = null;
        this.contentLayout = null;
        this.compactBar = false;

        String s = getString(R.string.app_name);
        int themeColor = getResources().getColor(R.color.color_primary);
        setTaskDescription(new ActivityManager.TaskDescription(s, null, themeColor));
        applyStatusBarStyle(this, getWindow());
        applyFullscreenFlag(getWindow());

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(layoutId, null);

        // Only a LinearLayout root receives an app bar; otherwise appBar stays null and every
        // bar-button method returns without effect.
        if (simple && contentView != null && contentView instanceof LinearLayout) {
            final LinearLayout ll = (LinearLayout) contentView;
            if (appBar == null) {
                LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                appBar = (LinearLayout) li.inflate(R.layout.appbar, null);

                this.compactBar = false;
                appBarHeight = (int) getResources().getDimension(R.dimen.act_bar_sz);
                appBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBarHeight));

                /* icon padding is 0 when largeIcon is set */
                applyBarIconPadding(largeIcon);

                View imgBack = appBar.findViewById(R.id.imgGoBack);
                // INVISIBLE keeps the back arrow's space, so the title stays in the same place
                // whether or not the arrow is shown.
                imgBack.setVisibility(goBtnOrClassicIcon ? View.VISIBLE : View.INVISIBLE);

                if (goBtnOrClassicIcon) {
                    final View extra = appBar.findViewById(R.id.homeClickArea);
                    extra.setOnClickListener(new AppBarClickListener(this, 0));
                    extra.setSoundEffectsEnabled(UApp.instance.getPrefBool("click_sound_on", true));
                }

                // Index 0 puts the bar above the layout's existing children.
                ll.addView(appBar, 0);
                contentLayout = ll;
                if (!UApp.instance.skipBarLayoutCheck())
                    ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewCallback(this, ll));
            }
            // The hook runs before the sound-effects pass, so buttons a subclass adds here also
            // follow the click-sound preference.
            onAppBarCreated();
            enableSoundFxReqByPref(appBar);
        }
        setContentView(contentView);

        adjustTopPanelForInsets(getWindow(), contentView, secondHalf, insets, adjustNavigationBar, l);
        // Ad-free users get the content view without loadAd being called.
        if (UApp.instance.isAdFree()) return contentView;
        loadAd();
        return contentView;
    }

    /**
     * When the configuration's language differs from the app language, the base context is
     * replaced by one whose configuration carries the app locale, so resources resolve in the app
     * language.
     */
    @Override
    public final void attachBaseContext(Context base) {
        this.appContext = base;
        int initState = UApp.initState;
        Resources resources = base.getResources();
        String language = resources.getConfiguration().locale.getLanguage();
        String appLanguage = UApp.instance.language;
        if (!NativeCore.equalsOrBothEmpty(language, appLanguage)) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(new Locale(appLanguage));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    /**
     * Shows the privacy options form only when consent was gathered, ads cannot be requested and a
     * form is available; privacyFormShown limits this to one showing per activity instance.
     */
    public final boolean showPrivacyOptionsIfNeeded() {
        UApp app = UApp.instance;
        ConsentInformation information = app.consentInfo;
        if (information != null && app.consentGathered && !information.canRequestAds()
                && UApp.instance.consentInfo.isConsentFormAvailable() && !privacyFormShown) {
            privacyFormShown = true;
            UserMessagingPlatform.showPrivacyOptionsForm(this, new PrivacyFormListener(this));
            return true;
        }
        return false;
    }

    public static void removeViewFromParent(View view) {
        ViewParent vp = view.getParent();
        if (vp instanceof ViewGroup) ((ViewGroup) vp).removeView(view);
    }

    /**
     * Drops the insets listener and zeroes any padding it applied.
     */
    public static void removeInsetHandling(View view) {
        view.setOnApplyWindowInsetsListener(null);
        view.setPadding(0, 0, 0, 0);
    }

    /**
     * Returns null when there is no app bar; otherwise builds the button, appends it at the end of
     * the bar and returns it.
     */
    public final AppBarButton addBarButtonFull(int btnId, int imageResId, int longClickResId, boolean noBg, boolean initialVisible, boolean initialEnabled) {
        if (appBar == null) return null;
        AppBarButton btn = new AppBarButton(this);
        //create button programmatically
        btn.enabled = initialEnabled;
        btn.compact = noBg;
        btn.setId(btnId);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn.setImageResource(imageResId);
        btn.setBackgroundResource(R.drawable.btn_appbar);

        int w = (int) getResources().getDimension(R.dimen.act_bar_btn_w);
        btn.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
        applyButtonPadding(btn); //pad after applying layout params
        btn.setOnClickListener(clickListener);

        // A long-click id of 0 leaves the button without a long-click listener.
        if (longClickResId != 0) {
            btn.longClickMode = longClickResId;
            btn.setOnLongClickListener(longClickListener);
        }
        if (!initialVisible) btn.setVisibility(View.GONE);
        btn.setFocusable(true);
        appBar.addView(btn);
        return btn;
    }

    public final AppBarButton addBarButton(int btnId, int imageResId, int longClickResId) {
        return addBarButtonFull(btnId, imageResId, longClickResId, false, true, true);
    }

    /**
     * Example: with lastActionTime 1000 ms, a call at 1250 is rejected and leaves the time
     * unchanged, while a call at 1301 passes and stores 1301, so rejected taps never extend the
     * window.
     */
    public final boolean passesDebounce() {
        final long DEBOUNCE_MS = 300;
        boolean shouldProcess;
        long now = SystemClock.elapsedRealtime();
        shouldProcess = now - lastActionTime > DEBOUNCE_MS;
        if (shouldProcess) lastActionTime = now;
        return shouldProcess;
    }

    /**
     * The reference is cleared even when the popup was already collected or hidden; true is
     * returned only when a showing popup was actually dismissed.
     */
    public final boolean dismissPopup() {
        Reference ref = popupRef;
        if (ref != null) {
            PopupWindow window = (PopupWindow) ref.get();
            popupRef = null;
            if (window != null && window.isShowing()) {
                window.dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls this, so that
     * first call sets where posted work runs.
     */
    public final Handler obtainHandler() {
        Handler h = handler;
        if (h == null) {
            h = new Handler();
            handler = h;
        }
        return h;
    }

    public final void setBarIcon(int btnId, int imageResId) {
        if (appBar == null) return;
        View btn = appBar.findViewById(btnId);
        if (btn != null && btn instanceof AppBarButton) {
            ((AppBarButton) btn).setImageResource(imageResId);
        }
    }

    public final void applyBarIconPadding(boolean largeIcon) {
        if (appBar == null) return;
        // A large icon gets no padding; a small one is inset on all four sides by
        // act_bar_small_icon_pad.
        int pad = largeIcon ? 0 : (int) getResources().getDimension(R.dimen.act_bar_small_icon_pad);
        appBar.findViewById(R.id.imgIcon).setPadding(pad, pad, pad, pad);
    }

    /**
     * Example: dimensions of 16 and 12 px on a compact bar give hpx 6; a compact button then gets
     * horizontal 8 (8.8 truncated) and vertical 3 (3.3 truncated).
     */
    public final void applyButtonPadding(AppBarButton btn) {
        float wpx = (int) getResources().getDimension(R.dimen.act_bar_btn_pad_w);
        float hpx = (int) getResources().getDimension(R.dimen.act_bar_btn_pad_h);
        if (compactBar) hpx *= 0.5f;
        float factor = btn.compact ? 0.55f : 1f;
        int hrz = (int) (wpx * factor);
        int vrt = (int) (hpx * factor);
        btn.setPadding(hrz, vrt, hrz, vrt);
    }

    /**
     * Tears down any previous ad first, then returns early when ads are disabled or the layout has
     * no ad_holder; any exception while sizing or queuing is logged and leaves adView null.
     */
    public final void loadAd() {
        int initState = UApp.initState;
        destroyAd();

        if (adsDisabled) return;

        // Find the ad container
        final LinearLayout adContainer = findViewById(R.id.ad_holder);
        if (adContainer == null) return;

        try {
            int currentApiVersion = Build.VERSION.SDK_INT;
            int adWidthPixels;
            float density;
            // On API 30 and above the width is the window bounds minus the navigation-bar and
            // cutout insets; density comes from the window metrics only from API 34, otherwise
            // from the resources.
            if (currentApiVersion >= 30) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                adWidthPixels = windowMetrics.getBounds().width() - insets.left - insets.right;
                if (currentApiVersion >= 34) {
                    density = windowMetrics.getDensity();
                } else {
                    density = getResources().getDisplayMetrics().density;
                }
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                adWidthPixels = displayMetrics.widthPixels;
                density = displayMetrics.density;
            }

            // Get adaptive banner ad size based on device orientation and width
            int adWidth = (int) (adWidthPixels / density);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

            // Set layout parameters for the ad container in physical pixels
            int adWidthPx = Math.round(adSize.getWidth() * density);
            // One extra dp is added to the banner height; for a 411x50 dp size at 2.625 that is
            // 1079 by 134 px.
            int adHeightPx = Math.round((adSize.getHeight() + 1) * density);

            // Add bottom margin only when the container's tag requests it
            final int bottomMarginPx;
            Object tag = adContainer.getTag();
            // Only the exact tag string enables the margin; 5 dp at 2.625 gives 13 px, added both
            // to the container height and to the AdView's bottom margin.
            boolean doMargin = tag != null && tag instanceof String && NativeCore.equalsOrBothEmpty((String)tag, "com.mimeno.insertBottomMargin");
            bottomMarginPx = doMargin ? (int) (density * 5.0f) : 0;
            adContainer.setLayoutParams(new LinearLayout.LayoutParams(adWidthPx, adHeightPx + bottomMarginPx));

            // Create AdView layout params with margin
            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            adViewParams.bottomMargin = bottomMarginPx;

            // Get ad unit ID
            final String adUnitId = UApp.getAdUnitId("");

            // Increment request counter and capture for callback
            final int currentRequestId = ++adRequestCount;

            final AdSize finalAdSize = adSize;
            // The listener receives the request number, container, layout params, unit id and
            // size, and runs through the app's async runner.
            UApp.instance.runAsync(new AdLoadListener(this, currentRequestId, adContainer, adViewParams, adUnitId, finalAdSize));
        } catch (Exception e) {
            UApp.instance.getClass();
            UApp.logException(e, false);
            adView = null;
        }
    }

    /**
     * Passes the same list to every registered fragment.
     */
    public void onListUpdated(ArrayList list) {
        final HashSet set = listeners;
        for (Object next : set) {
            ((BaseFragment) next).onListUpdated(list);
        }
    }

    public void onOptionChanged(boolean value) {
    }

    /**
     * The default only finishes the screen; onBackPressed always routes through this, so
     * subclasses override it to change back behavior.
     */
    public void handleBack() {
        finish();
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void setTitle(CharSequence title) {
        // A null title becomes the app name, and the same text is copied into the bar's title view
        // when a bar exists.
        if (title == null) title = getString(R.string.app_name);
        super.setTitle(title);
        if (title == null) title = getString(R.string.app_name);
        if (appBar != null) {
            View view = appBar.findViewById(R.id.textTitle);
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(title);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getLocalClassName();
        UApp.instance.getClass();
        UApp app = UApp.instance;
        app.clickSound = app.getPrefBool("click_sound_on", true);

        int flag = appliedOrientation;
        boolean locked = orientationLocked;
        UApp app1 = UApp.instance;
        int mode = 0;
        int orientationPref = app1.getPrefInt(0, "SCREEN_ROTATION");
        // pref 1 locks to the current orientation only while orientationLocked is set
        if (locked || orientationPref != 1) mode = orientationPref;

        if (flag != mode) {
            int reqOrientation;
            if (mode == 0) reqOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            else if (mode == 1 ? getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE : mode == 3)
                reqOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            else reqOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            setRequestedOrientation(reqOrientation);
            flag = mode;
        }
        // Stores the mode even when it was unchanged, so the next onStart compares against it.
        appliedOrientation = flag;

        started = true;
    }

    public final void destroyAd() {
        // Increment request counter to invalidate any pending callbacks
        adRequestCount++;
        // Destroy and remove old AdView if exists
        if (adView != null) {
            // Remove from parent container
            ViewGroup parent = (ViewGroup) adView.getParent();
            // The AdView is detached from its container before being destroyed.
            if (parent != null) {
                parent.removeView(adView);
            }
            // Destroy the AdView (release resources)
            try {
                adView.destroy();
            } catch (Exception e) {
                UApp.instance.getClass();
                UApp.logException(e, false);
            }
            adView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // currentActivity is set before the intercept check, so an intercepted resume still counts
        // as current but skips listener dispatch and leaves the resumed flags false.
        UApp.instance.currentActivity = this;
        if (UApp.instance.interceptResume(this)) return;

        final HashSet set = listeners;
        for (Object next : set) {
            ((BaseFragment) next).onActivityResume();
        }

        resumed = inForeground = active = true;

        final UApp app = UApp.instance; app.onActivityResumed(this);

        // A return count set for another activity is reset to 0 when a different screen resumes.
        if (app.returnCount > 0) {
            final int hash = this.hashCode();
            if (app.returnActivityHash != hash) app.returnCount = 0;
        }

        // A pending app action is posted 1000 ms later only when no return count is outstanding.
        if (app.returnCount == 0 && app.pendingAction != null) {
            app.handler.postDelayed(new DelayedTask(app, 1), 1000);
        }

        // Called last, after the flags and app state are updated.
        onResumed();
    }

    /** The screen is resumed and the app knows it (subclasses refresh what may have changed meanwhile). */
    public void onResumed() {
    }

    /** Purchases of these products (skus) changed; subclasses update what they offer. */
    public void onKeysChanged(java.util.ArrayList keys) {
    }

    @Override
    public void onPause() {
        // Flags are cleared before the listeners are told, so a fragment checking them sees the
        // paused state.
        resumed = inForeground = active = false;
        getLocalClassName();
        final HashSet set = listeners;
        for (Object next : set) {
            ((BaseFragment) next).onActivityPause();
        }
        UApp app;
        app = UApp.instance; app.getClass();
        System.currentTimeMillis();
        // Only clears currentActivity if it still points at this screen, so another screen's entry
        // is left in place.
        if (app.currentActivity == this) app.currentActivity = null;

        // A dialog owned by this screen is dismissed and both app references to it are cleared.
        if (app.dialogActivity == this) {
            DialogInterface df = app.dialog;
            if (df != null) {
                df.dismiss();
                app.dialog = null;
            }
            app.dialogActivity = null;
        }

        super.onPause();
    }


    @Override
    public void onStop() {
        // Cleared before the superclass call; onStart sets it back to true.
        started = false;
        getLocalClassName();
        UApp.instance.getClass();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        destroyAd();
        final HashSet set = listeners;
        for (Object next : set) {
            ((BaseFragment) next).onActivityDestroy();
        }
        // After notifying the listeners the set is emptied, so later dispatches reach no fragment.
        set.clear();
        getLocalClassName();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final HashSet set = listeners;
        final Iterator iter = set.iterator();
        while (iter.hasNext()) {
            // Dispatch stops at the first fragment that reports the result as handled.
            if (((BaseFragment) iter.next()).handleActivityResult(requestCode, resultCode, data)) return;
        }
    }

    // ---- the names subclasses and dialogs use for the members above ---------------------------------------------
    public final View setupLayout(int layoutId, boolean simple, boolean goBtnOrClassicIcon, boolean largeIcon, boolean secondHalf, int insets, boolean adjustNavigationBar, InsetsListener l) {
        return setupContent(layoutId, simple, goBtnOrClassicIcon, largeIcon, secondHalf, insets, adjustNavigationBar, l);
    }
    public final View setupContent(int layoutId, boolean simple, boolean goBtnOrClassicIcon, boolean largeIcon, boolean secondHalf, int insets, boolean adjustNavigationBar, InsetsListener l) {
        return setupActionBar(layoutId, simple, goBtnOrClassicIcon, largeIcon, secondHalf, insets, adjustNavigationBar, l);
    }
    public final void setTextIcon(TextView txt, int drawableId, boolean noPad) { setBarDrawable(txt, drawableId, noPad); }
    public final boolean canHandleClick() { return passesDebounce(); }
    public final boolean redirectIfNeeded() { return showErrorIfAny(); }
    public final boolean isValid() { return !isFinishing(); }
    /**
     * Forwards the success flag to onFullscreenChanged unchanged.
     */
    public void onSyncFinished(boolean success) { onFullscreenChanged(success); }
    public void onPopupItemSelected(int itemId) { onMenuItemSelected(itemId); }
    public final void beforePopup() { dismissPopup(); }
    public final void dismissPopups() { dismissPopup(); }
    /**
     * Only one popup is tracked; registering another replaces the previous reference, and the weak
     * reference does not keep the window alive.
     */
    public final void addPopup(PopupWindow window) { popupRef = new WeakReference(window); }
    public static boolean isFullscreen() { return isFullscreenMode(); }
    public static void applyWindowFlags(Window w) { applyFullscreenFlag(w); }
    public static void setupWindow(Window w) { applyFullscreenFlag(w); }
    public static void setupDialogWindow(Window w) { applyFullscreenFlag(w); }
    public static void applyWindowMode(Window w) { applyFullscreenFlag(w); }
    public static boolean isWindowModeEnabled() { return isFullscreenMode(); }
    public static void applyDialogTheme(Context ctx, Window w) { applyStatusBarStyle(ctx, w); }
    public static void applyWindowTheme(Context ctx, Window w) { applyStatusBarStyle(ctx, w); }
    public static void fitDialogWindow(Window w, View root, boolean secondHalf, int tag, boolean adjustNavigationBar, InsetsListener l) {
        adjustTopPanelForInsets(w, root, secondHalf, tag, adjustNavigationBar, l);
    }
    public static void applyScreenMode(Activity act, int resId) { applyTaskAppearance(act, resId); }
    public static void applyScreenSettings(Activity act, int resId) { applyTaskAppearance(act, resId); }
    public static void applySettings(Activity act, int resId) { applyTaskAppearance(act, resId); }
    public static void applyWindowSettings(Activity act, int resId) { applyTaskAppearance(act, resId); }
    public static void applyStyle(Activity act, int resId) { applyTaskAppearance(act, resId); }
    public final boolean shouldExit() { return showErrorIfAny(); }
    public static void applyNavBar(Window w, View root, boolean secondHalf, int tag, boolean adjustNavigationBar, InsetsListener l) {
        adjustTopPanelForInsets(w, root, secondHalf, tag, adjustNavigationBar, l);
    }
    public static void applyDisabledStyle(TextView txt) { disableView(txt); }
    public static void disableItem(TextView txt) { disableView(txt); }
    public static void prepareDialogView(View root) { enableSoundFxReqByPref(root); }
    public static void applyFont(View root, boolean flag) { setSoundEffectsRecursive(root, flag); }
    public static void applyTheme(View root, boolean flag) { setSoundEffectsRecursive(root, flag); }
    public static void applyStyle(View root, boolean flag) { setSoundEffectsRecursive(root, flag); }
    public static void applyColorSet(View root, boolean flag) { setSoundEffectsRecursive(root, flag); }
}
