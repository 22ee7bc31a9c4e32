/*
 * Final subclass that passes its nine constructor arguments unchanged to the superclass
 * constructor and adds no behavior or state of its own.
 */
package unnamed;

import android.content.Context;

public final class AdsAdapter extends ads_mobile_sdk.ys {
    public AdsAdapter(Context context, ChannelProvider channelProvider, AdRequestConfig requestConfig, ads_mobile_sdk.xo0 sdkModule, AdOptions adOptions, ads_mobile_sdk.ey0 sdkEvents, ads_mobile_sdk.a83 sdkState, ads_mobile_sdk.i0 sdkInitializer, ads_mobile_sdk.l2 sdkListener) {
        super(context, channelProvider, requestConfig, sdkModule, adOptions, sdkEvents, sdkState, sdkInitializer, sdkListener);
    }
}
