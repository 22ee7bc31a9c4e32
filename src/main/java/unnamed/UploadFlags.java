/*
 * Declares one boolean config flag, defaulting to false, registered by key.
 */
package unnamed;

public final class UploadFlags {
    public static final ConfigFlag uploadOnBackgrounded = FlagRegistry.instance
            .booleanFlag("measurement.sgtm.client.upload_on_backgrounded.dev", false);
}
