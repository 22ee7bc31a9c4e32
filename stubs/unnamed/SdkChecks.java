// Stand-in for the Play Games v2 SDK's precondition check.
package unnamed;

public final class SdkChecks {
    private SdkChecks() { }

    public static void checkInitialized(String message, boolean initialized) {
        if (!initialized) throw new IllegalStateException(message);
    }
}
