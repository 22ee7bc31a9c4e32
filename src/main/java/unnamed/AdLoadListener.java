package unnamed;

import android.widget.LinearLayout;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;

/**
 * Puts a banner into the activity's ad holder and asks for an ad. It is dropped when the activity has asked for a
 * newer banner (or destroyed the old one) since, or is closing.
 */
public final class AdLoadListener implements Runnable {
    public final BaseActivity activity;
    public final int requestId;
    public final LinearLayout container;
    public final LinearLayout.LayoutParams params;
    public final String adUnitId;
    public final AdSize adSize;

    public AdLoadListener(BaseActivity activity, int requestId, LinearLayout container, LinearLayout.LayoutParams params,
                          String adUnitId, AdSize adSize) {
        this.activity = activity;
        this.requestId = requestId;
        this.container = container;
        this.params = params;
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.adRequestCount != requestId || activity.isFinishing()) return;
                AdView view = new AdView(activity);
                container.addView(view, params);
                activity.adView = view;
                view.loadAd(new BannerAdRequest.Builder(adUnitId, adSize).build(), new BannerAdLoadCallback());
            }
        });
    }
}
