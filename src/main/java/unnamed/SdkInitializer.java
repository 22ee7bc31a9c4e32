/*
 * Loading this class calls ExtensionRegistry.ensureLoaded once; it declares no members.
 */
package unnamed;

public final class SdkInitializer implements Parser {
    static {
        ExtensionRegistry.ensureLoaded();
    }
}
