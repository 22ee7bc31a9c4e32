/*
 * Callback that receives the ConnectionResult when a connection attempt fails.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionFailedCallback {
    void onConnectionFailed(ConnectionResult result);
}
