/*
 * Wraps a v01 by handing it to the v01$a superclass constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class AdsVersionAdapter extends v01$a {
    public AdsVersionAdapter(ads_mobile_sdk.v01 v01) {
        super(v01);
    }
}
