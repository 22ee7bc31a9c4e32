/*
 * Reports each failed banner load as an analytics event keyed by the error code; successful loads
 * are ignored.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.mimeno.jcross.UApp;

public final class BannerAdLoadCallback implements AdLoadCallback<BannerAd> {
    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        loadAdError.getMessage();
        // The code is appended as-is, so error code 3 yields the event banner_fail_3.
        UApp.instance.trackEvent("banner_fail_" + loadAdError.getCode());
    }

    @Override
    public final void onAdLoaded(BannerAd ad) {
    }
}
