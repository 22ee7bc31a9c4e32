/*
 * Reacts to the ads SDK finishing adapter initialization by posting a DeferredTask of kind 5,
 * built on the same helper, to the helper owner's handler instead of doing the work inside the
 * callback.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public final class AdInitListener implements OnAdapterInitializationCompleteListener {
    public final AdsInitHelper helper;

    public AdInitListener(AdsInitHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onAdapterInitializationComplete(InitializationStatus initializationStatus) {
        this.helper.owner.handler.post(new DeferredTask(5, this.helper));
    }
}
