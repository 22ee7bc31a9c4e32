package unnamed;

/**
 * Switches of app features.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** the avatar can be set from a puzzle's author dialog */
    public static final boolean avatarDisabled = false;

    /** WebView compat features the library side asks for (none is supported here). */
    public static final WebFeature webMessagePayload = new WebFeature("WEB_MESSAGE_ARRAY_BUFFER");
    public static final WebFeature asyncStartUp = new WebFeature("ASYNC_WEBVIEW_STARTUP");
}
