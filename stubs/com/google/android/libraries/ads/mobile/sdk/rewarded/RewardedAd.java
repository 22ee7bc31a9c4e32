// Stand-in for the next-gen Google Mobile Ads SDK's RewardedAd: a load never fills, so no reward is earned.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoads;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public interface RewardedAd {
    static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        AdLoads.failNoFill(callback);
    }

    void show(Activity activity, OnUserEarnedRewardListener listener);
}
