/*
 * Subclass that passes a given v01 request straight to the v01$a superclass constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class AdSettingsBuilder extends v01$a {
    public AdSettingsBuilder(ads_mobile_sdk.v01 request) {
        super(request);
    }
}
