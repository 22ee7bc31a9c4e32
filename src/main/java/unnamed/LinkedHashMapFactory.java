/*
 * Provider that passes a LinkedHashMap to its parent's constructor and returns the inherited field
 * a from get.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class LinkedHashMapFactory extends ads_mobile_sdk.e implements InstanceProvider {
    @Override
    public final Object get() {
        return a;
    }

    public LinkedHashMapFactory(LinkedHashMap linkedHashMap) {
        super(linkedHashMap);
    }
}
