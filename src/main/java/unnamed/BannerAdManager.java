/*
 * Adds no behavior of its own: the constructor passes its context, channel provider, component
 * config, registry, logger, tracker, settings and listener unchanged to ads_mobile_sdk.ys.
 */
package unnamed;

import android.content.Context;

public final class BannerAdManager extends ads_mobile_sdk.ys {
    public BannerAdManager(Context context, ChannelProvider channelProvider, AdComponentConfig adComponentConfig, ads_mobile_sdk.xo0 sdkConfig, AdComponentRegistry adComponentRegistry, ads_mobile_sdk.ey0 eventLogger, ads_mobile_sdk.a83 adTracker, ads_mobile_sdk.i0 adSettings, ads_mobile_sdk.l2 adListener) {
        super(context, channelProvider, adComponentConfig, sdkConfig, adComponentRegistry, eventLogger, adTracker, adSettings, adListener);
    }
}
