package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.mimeno.jcross.UApp;

/** Hears how a rewarded ad load ended (on an ads thread) and hands the answer to the main thread. */
public final class RewardedLoadListener implements AdLoadCallback<RewardedAd> {
    public final UApp app;

    public RewardedLoadListener(UApp app) {
        this.app = app;
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        app.handler.post(new SequentialExecutorWorker(21, this, ad, false));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        app.handler.post(new AdLoadFailureRunnable(this, error));
    }
}
