/*
 * Passes all five constructor arguments unchanged to its superclass constructor and adds no
 * members of its own.
 */
package unnamed;

public final class AdsSdkModule extends ads_mobile_sdk.gu1 {
    public AdsSdkModule(ads_mobile_sdk.xa3 configuration, ads_mobile_sdk.fy3 scope, ads_mobile_sdk.p31 provider, AdsEnvironment environment, ads_mobile_sdk.ey0 executor) {
        super(configuration, scope, provider, environment, executor);
    }
}
