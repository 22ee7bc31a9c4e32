/*
 * Calls RuntimeSetup.ensureInit when the class is initialized; the class declares no members.
 */
package unnamed;

public final class StartupInitializer implements Initializable {
    static {
        RuntimeSetup.ensureInit();
    }
}
