/*
 * Callback pair for a connection becoming ready or being suspended, the latter with an int cause.
 */
package unnamed;

public interface ConnectionListener {

    void onConnectionSuspended(int cause);

    void onConnected();
}
