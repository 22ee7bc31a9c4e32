/*
 * Callback pair for a connection: one call when it is established, with a bundle, and one when it
 * is suspended, with an integer cause.
 */
package unnamed;

import android.os.Bundle;

public interface ConnectionStateCallbacks {
    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);
}
