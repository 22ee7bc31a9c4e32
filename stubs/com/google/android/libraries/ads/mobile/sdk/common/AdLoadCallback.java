// Stand-in for the next-gen Google Mobile Ads SDK's AdLoadCallback: what a load answers.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<AdT> {
    default void onAdLoaded(AdT ad) { }

    default void onAdFailedToLoad(LoadAdError loadAdError) { }
}
