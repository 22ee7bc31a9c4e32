/*
 * Holds a possibly null NetworkCapabilities and answers transport queries on it, treating a
 * missing capabilities object as having every transport.
 */
package unnamed;

import android.net.NetworkCapabilities;

public final class NetworkCapabilitiesWrapper {
    public final NetworkCapabilities capabilities;

    public NetworkCapabilitiesWrapper(NetworkCapabilities networkCapabilities) {
        this.capabilities = networkCapabilities;
    }

    public final boolean hasTransport(int i) {
        NetworkCapabilities networkCapabilities = this.capabilities;
        // With no capabilities object, any transport type reports true, not false.
        if (networkCapabilities == null) {
            return true;
        }
        return networkCapabilities.hasTransport(i);
    }
}
