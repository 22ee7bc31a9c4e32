/*
 * Declares three boolean switches for audience filtering. Each is created once, in the static
 * initializer, from the shared PlatformFlags.FACTORY under its "measurement.audience." key, with
 * false passed as the second argument.
 */
package unnamed;

public final class AudienceFlags {
    public static final BooleanFlag REFRESH_EVENT_COUNT_FILTERS_TIMESTAMP;
    public static final BooleanFlag USE_BUNDLE_END_TIMESTAMP_FOR_NON_SEQUENCE_PROPERTY_FILTERS;
    public static final BooleanFlag USE_BUNDLE_TIMESTAMP_FOR_EVENT_COUNT_FILTERS;

    static {
        FlagBuilder builder = PlatformFlags.FACTORY;
        REFRESH_EVENT_COUNT_FILTERS_TIMESTAMP = builder.getBoolean("measurement.audience.refresh_event_count_filters_timestamp", false);
        USE_BUNDLE_END_TIMESTAMP_FOR_NON_SEQUENCE_PROPERTY_FILTERS = builder.getBoolean("measurement.audience.use_bundle_end_timestamp_for_non_sequence_property_filters", false);
        USE_BUNDLE_TIMESTAMP_FOR_EVENT_COUNT_FILTERS = builder.getBoolean("measurement.audience.use_bundle_timestamp_for_event_count_filters", false);
    }
}
