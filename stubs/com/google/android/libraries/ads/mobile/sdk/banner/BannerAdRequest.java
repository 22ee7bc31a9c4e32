// Stand-in for the next-gen Google Mobile Ads SDK's BannerAdRequest: an ad unit and a size.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public class BannerAdRequest extends AdRequest {
    BannerAdRequest(String adUnitId, AdSize adSize) { super(adUnitId); }

    public static class Builder {
        private final String adUnitId;
        private final AdSize adSize;

        public Builder(String adUnitId, AdSize adSize) { this.adUnitId = adUnitId; this.adSize = adSize; }

        public BannerAdRequest build() { return new BannerAdRequest(adUnitId, adSize); }
    }
}
