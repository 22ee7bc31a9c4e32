/*
 * Names three key management modes: automatic, automatic pending explicit, and explicit.
 */
package unnamed;

public enum KeyManagementMode {
    AUTOMATIC,
    AUTOMATIC_PENDING_EXPLICIT,
    EXPLICIT;

    private KeyManagementMode() {
    }
}
