/*
 * Hands the owner to the superclass constructor and adds nothing else.
 */
package unnamed;

import ads_mobile_sdk.v01;

public final class AdsSdkWrapper
extends v01.a {
    public AdsSdkWrapper(v01 owner) {
        super(owner);
    }
}
