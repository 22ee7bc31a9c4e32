/*
 * Thin SDK subclass that passes its source object straight to the parent constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class SdkRequestWrapper extends v01$a {
   public SdkRequestWrapper(ads_mobile_sdk.v01 source) {
      super(source);
   }
}
