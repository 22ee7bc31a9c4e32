/*
 * Supplies the superclass with all of its collaborators, passing all nineteen constructor
 * arguments to super in the same order. It overrides one factory method that builds an
 * ads_mobile_sdk.f83 from a Context and an AdSize.
 */
package unnamed;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;

public final class BannerAdFactory extends ads_mobile_sdk.n13 {
   public BannerAdFactory(Context context, ServiceContainer services, ServiceContainer altServices, ChannelProvider channel, ChannelProvider altChannel, AdEnvironment environment, ads_mobile_sdk.v53 settings, ads_mobile_sdk.xo0 renderer, BannerAdRequest request, ads_mobile_sdk.fy3 tracker, ads_mobile_sdk.ey0 reporter, ads_mobile_sdk.xa3 scheduler, String label, ads_mobile_sdk.a83 events, ads_mobile_sdk.kc1 clock, boolean preload, ads_mobile_sdk.rf1 cache, AdMonitor monitor, ads_mobile_sdk.ao assets) {
      super(context, services, altServices, channel, altChannel, environment, settings, renderer, request, tracker, reporter, scheduler, label, events, clock, preload, cache, monitor, assets);
   }

   @Override
   public final ads_mobile_sdk.f83 a(Context context, AdSize adSize) {
      // Calling getClass() on each argument throws NullPointerException before construction when
      // either one is null, and adSize is checked first.
      adSize.getClass();
      context.getClass();
      return new ads_mobile_sdk.f83(context, adSize);
   }
}
