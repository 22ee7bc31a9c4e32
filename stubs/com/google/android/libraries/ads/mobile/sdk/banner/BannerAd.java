// Stand-in for the next-gen Google Mobile Ads SDK's BannerAd (never loaded: every load ends with "no fill").
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAd {
}
