/*
 * Contract for loading ads for one ad unit, then disposing the loader.
 */
package unnamed;

public interface AdLoader2 {
    void loadAd(final ads_mobile_sdk.t61 input);
    void startLoading();
    void dispose();
    String getAdUnitId();
}
