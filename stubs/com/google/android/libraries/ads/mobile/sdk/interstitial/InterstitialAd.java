// Stand-in for the next-gen Google Mobile Ads SDK's InterstitialAd: a load never fills, so no ad is shown.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoads;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public interface InterstitialAd {
    static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        AdLoads.failNoFill(callback);
    }

    void show(Activity activity);
}
