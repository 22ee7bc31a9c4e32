/*
 * Subclass of v01$a that only passes its owning v01 to the parent constructor.
 */
package unnamed;

import ads_mobile_sdk.v01;
import ads_mobile_sdk.v01$a;

public final class AdsBuilderAdapter extends v01$a {
   public AdsBuilderAdapter(v01 owner) {
      super(owner);
   }
}
