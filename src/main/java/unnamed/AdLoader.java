/*
 * Declares the two ad-loading calls, banner and interstitial, each taking an id and a request.
 */
package unnamed;

import ads_mobile_sdk.h0;

public interface AdLoader extends BaseAdLoader {
    Object loadBannerAd(long id, h0 request);

    Object loadInterstitialAd(long id, h0 request);
}
