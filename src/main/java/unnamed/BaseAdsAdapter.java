/*
 * Abstract base whose constructor always calls the parent with null and false.
 */
package unnamed;

public abstract class BaseAdsAdapter extends ads_mobile_sdk.se1 {
   public BaseAdsAdapter() {
      super(null, false);
   }
}
