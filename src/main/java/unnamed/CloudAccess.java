package unnamed;

/**
 * The cloud dialog is for a signed-in account.
 */
public final class CloudAccess {
    private CloudAccess() {
    }

    public static boolean isAvailable() {
        return HermeticOverrides.isLoggedIn();
    }
}
