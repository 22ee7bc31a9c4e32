package unnamed;

/**
 * Switches of app features.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** the avatar can be set from a puzzle's author dialog */
    public static final boolean avatarDisabled = false;
}
