/*
 * Supplies two duration flags. Each getter builds a default DurationFlag from Durations.fromUnits,
 * looks up its key through the inherited getFlag, and returns the rawValue of whatever flag comes
 * back. The defaults are 60 seconds for the engine load timeout and 30 days for the core TTL.
 */
package unnamed;

public final class AdsFlagsConfig extends FlagsBase {

    // Timeout for fully loading the JavaScript engine
    public final long getJsEngFullLoadTimeoutMillis() {
        int marker = DurationFlag.INIT_MARKER;
        int timeoutSeconds = 60;
        long duration = Durations.fromUnits(timeoutSeconds, TimeScale.SECONDS);
        DurationFlag defaultValue = new DurationFlag(duration);
        return ((DurationFlag) getFlag("gads:js_eng_full_load:timeout_millis", defaultValue, ads_mobile_sdk.as.a$8)).rawValue;
    }


    // Time-to-live of the SDK core
    public final long getSdkCoreTtl() {
        int marker = DurationFlag.INIT_MARKER;
        int days = 30;
        long duration = Durations.fromUnits(days, TimeScale.DAYS);
        DurationFlag defaultValue = new DurationFlag(duration);
        DurationFlag flag = (DurationFlag) getFlag("gads:sdk_core_ttl_seconds", defaultValue, ads_mobile_sdk.as.a$13);
        return flag.rawValue;
    }

    public AdsFlagsConfig(ConfigContext configContext) {
        super(configContext);
    }
}
