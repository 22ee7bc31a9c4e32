/*
 * Subclass of v01$a that passes its v01 straight to the superclass constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class AdSdkListener extends v01$a {
    public AdSdkListener(ads_mobile_sdk.v01 a) {
        super(a);
    }
}
