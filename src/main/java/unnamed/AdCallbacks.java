/*
 * Callback interface in which every hook defaults to doing nothing. The hooks that take a
 * Continuation return UnitValue.INSTANCE at once, so implementers override only the events they
 * handle.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest;

import java.util.Map;

public interface AdCallbacks extends AdListenerBase {
    default Object onReady(Continuation continuation) {
        return UnitValue.INSTANCE;
    }

    default Object onRequest(BaseRequest needsView, Continuation continuation) {
        return UnitValue.INSTANCE;
    }

    default void onDismissed() {
    }

    default Object onAdLoaded(ads_mobile_sdk.AdPayload payload, Continuation continuation) {
        return UnitValue.INSTANCE;
    }

    default Object onMapLoaded(Map map, Continuation continuation) {
        return UnitValue.INSTANCE;
    }
}
