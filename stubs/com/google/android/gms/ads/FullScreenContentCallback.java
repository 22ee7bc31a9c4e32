// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (no full-screen ad is ever shown).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() { }
    public void onAdFailedToShowFullScreenContent(AdError adError) { }
    public void onAdDismissedFullScreenContent() { }
}
