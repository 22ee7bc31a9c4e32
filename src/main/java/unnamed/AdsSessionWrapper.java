/*
 * Subclass that hands the given session straight to its parent constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class AdsSessionWrapper extends v01$a {
    public AdsSessionWrapper(ads_mobile_sdk.v01 session) {
        super(session);
    }
}
