// Part of the next-gen Google Mobile Ads SDK stand-in: every load ends with "no fill", on a worker thread as the SDK does.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdLoads {
    private AdLoads() { }

    public static void failNoFill(final AdLoadCallback<?> callback) {
        if (callback == null) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() { callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NO_FILL, "No fill.")); }
        }, "ads-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
