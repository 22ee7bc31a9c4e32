// Stand-in for the next-gen Google Mobile Ads SDK's banner AdView: an empty view whose loads end with "no fill".
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoads;

public class AdView extends FrameLayout {
    public AdView(Context context) { super(context); }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        AdLoads.failNoFill(callback);
    }

    public void destroy() {
        removeAllViews();
    }
}
