/*
 * Subclasses v01$a with no added behavior, passing the owner to its constructor.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

public final class AdCallbackAdapter extends v01$a {
    public AdCallbackAdapter(ads_mobile_sdk.v01 owner) {
        super(owner);
    }
}
