/*
 * Subclass of v01$a that passes its owner to the parent constructor and adds nothing.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class SdkAdapter extends v01$a {
    public SdkAdapter(ads_mobile_sdk.v01 owner) {
        super(owner);
    }
}
