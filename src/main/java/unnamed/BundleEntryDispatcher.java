/*
 * Turns a ready bundle into one q4 task per entry of the inherited field b, which is read as a map
 * of String keys to BundleValue. Each task goes to sy3.a with the inherited field a, and the
 * method then returns the unit value.
 */
package unnamed;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

public final class BundleEntryDispatcher extends ads_mobile_sdk.hr0 implements BundleCallback2 {

    public BundleEntryDispatcher(ChannelProvider channel, Map map, ads_mobile_sdk.kh3 handler) {
        super(channel, map, handler);
    }

    @Override
    public final Object onBundleReady(Bundle bundle, Continuation continuation) {
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) b).entrySet()) {
            String key = (String) entry.getKey();
            BundleValue value = (BundleValue) entry.getValue();
            // Every task gets the same bundle; only the key and value differ between tasks.
            ads_mobile_sdk.q4 task = new ads_mobile_sdk.q4(key, value, null, bundle, 0);
            ads_mobile_sdk.sy3.a(a, null, task, 3);
        }
        return UnitValue.INSTANCE;
    }
}
