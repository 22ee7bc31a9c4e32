/*
 * Reports the result of a ServiceBridge connection step through the bridge's callbacks. Success
 * reports ConnectionResult.k and returns true. Failure reports the given result and then passes it
 * to the bridge's onConnectionFailed.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public final class ClientConnectionCallbacks extends ClientResultTask {
    public final ServiceBridge client;

    public ClientConnectionCallbacks(ServiceBridge client,
            int index, Bundle state) {
        super(client, index, state);
        this.client = client;
    }

    @Override
    public final boolean handleSuccess() {
        client.callbacks.reportResult(ConnectionResult.k);
        return true;
    }

    @Override
    public final void handleFailure(ConnectionResult connectionResult) {
        client.callbacks.reportResult(connectionResult);
        // Runs only after the callbacks have already received the result.
        client.onConnectionFailed(connectionResult);
    }
}
