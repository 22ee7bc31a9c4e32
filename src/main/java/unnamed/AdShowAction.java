/*
 * Shows a mediated full-screen ad for whichever of six ad and holder pairings the type code names.
 * The constructor stores the ad and holder as their shared supertypes. showAd casts them back to
 * the concrete classes for that type, picks a context, null-checks the stored mediation ad and
 * calls its showAd. Type and objects must agree, because a mismatch fails the cast with
 * ClassCastException. The three lb3 branches read and show while holding the adapter's monitor,
 * and the fy1 branches take no lock.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationRewardedAd;

public final class AdShowAction implements AdPresenter {
    /**
     * Selects the branch in showAd: 0 is app open, 1 rewarded and 4 interstitial on fy1; 2 is
     * interstitial, 3 rewarded, and any other value app open on lb3.
     */
    public final int type;
    /**
     * Cast to fy1 or lb3 in showAd according to type; the mediation ad field that branch reads
     * must be set before showAd runs.
     */
    public final ads_mobile_sdk.ye1 ad;
    /**
     * Cast per type to hl, o93, qr1, va3, wq1 or zl; only its Activity-returning member is used,
     * as the fallback context.
     */
    public final AdHolder holder;

    public AdShowAction(ads_mobile_sdk.ye1 ad, AdHolder holder, int type) {
        this.type = type;
        this.ad = ad;
        this.holder = holder;
    }

    // Shows on the given context when it is an activity, else on the holder's activity if there is one
    @Override // unnamed.AdPresenter
    public final void showAd(Context context) {
        // The branches differ only in concrete classes, in which ad field is read and in whether
        // the adapter is locked, so a change to the context rule has to be made in all six.
        switch (this.type) {
            case 0: {
                ads_mobile_sdk.fy1 adapter = (ads_mobile_sdk.fy1) this.ad;
                ads_mobile_sdk.hl request = (ads_mobile_sdk.hl) this.holder;
                Activity activity;
                // A null context also fails the instanceof test, so it falls through to the holder
                // lookup like any non-activity context.
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.d.f();
                    // When the holder lookup also yields null, the original non-activity context
                    // is passed on unchanged.
                    if (current != null) {
                        context = current;
                    }
                }
                MediationAppOpenAd appOpenAd = adapter.f;
                if (appOpenAd == null) {
                    // throwUninitialized is expected to throw; the throw null behind it still ends
                    // the branch if it returns, so showAd is never reached with a null ad.
                    NullChecks.throwUninitialized("appOpenAd");
                    throw null;
                }
                appOpenAd.showAd(context);
                return;
            }
            case 1: {
                ads_mobile_sdk.fy1 adapter = (ads_mobile_sdk.fy1) this.ad;
                ads_mobile_sdk.o93 request = (ads_mobile_sdk.o93) this.holder;
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.e.f();
                    if (current != null) {
                        context = current;
                    }
                }
                MediationRewardedAd rewardedAd = adapter.e;
                if (rewardedAd == null) {
                    NullChecks.throwUninitialized("rewardedAd");
                    throw null;
                }
                rewardedAd.showAd(context);
                return;
            }
            case 2: {
                ads_mobile_sdk.lb3 adapter = (ads_mobile_sdk.lb3) this.ad;
                ads_mobile_sdk.qr1 request = (ads_mobile_sdk.qr1) this.holder;
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.d.f();
                    if (current != null) {
                        context = current;
                    }
                }
                // The field read and the show call both run under the adapter's lock, so they are
                // serialized with any other code synchronized on the same adapter instance.
                synchronized (adapter) {
                    MediationInterstitialAd interstitialAd = adapter.e;
                    if (interstitialAd == null) {
                        NullChecks.throwUninitialized("interstitialAd");
                        throw null;
                    }
                    interstitialAd.showAd(context);
                }
                return;
            }
            case 3: {
                ads_mobile_sdk.lb3 adapter = (ads_mobile_sdk.lb3) this.ad;
                ads_mobile_sdk.va3 request = (ads_mobile_sdk.va3) this.holder;
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.e.f();
                    if (current != null) {
                        context = current;
                    }
                }
                synchronized (adapter) {
                    MediationRewardedAd rewardedAd = adapter.f;
                    if (rewardedAd == null) {
                        NullChecks.throwUninitialized("rewardedAd");
                        throw null;
                    }
                    rewardedAd.showAd(context);
                }
                return;
            }
            case 4: {
                ads_mobile_sdk.fy1 adapter = (ads_mobile_sdk.fy1) this.ad;
                ads_mobile_sdk.wq1 request = (ads_mobile_sdk.wq1) this.holder;
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.d.f();
                    if (current != null) {
                        context = current;
                    }
                }
                MediationInterstitialAd interstitialAd = adapter.d;
                if (interstitialAd == null) {
                    NullChecks.throwUninitialized("interstitialAd");
                    throw null;
                }
                interstitialAd.showAd(context);
                return;
            }
            // Reached for type 5 and for any value outside 0 to 4, so an unexpected code takes the
            // lb3 app open path and fails the casts unless the objects fit it.
            default: {
                ads_mobile_sdk.lb3 adapter = (ads_mobile_sdk.lb3) this.ad;
                ads_mobile_sdk.zl request = (ads_mobile_sdk.zl) this.holder;
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                if (activity != null) {
                    context = activity;
                } else {
                    Activity current = request.d.f();
                    if (current != null) {
                        context = current;
                    }
                }
                synchronized (adapter) {
                    MediationAppOpenAd appOpenAd = adapter.g;
                    if (appOpenAd == null) {
                        NullChecks.throwUninitialized("appOpenAd");
                        throw null;
                    }
                    appOpenAd.showAd(context);
                }
                return;
            }
        }
    }
}
