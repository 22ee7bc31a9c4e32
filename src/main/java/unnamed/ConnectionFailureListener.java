package unnamed;

import com.google.android.gms.common.ConnectionResult;

/**
 * Told when a connection to a Play services API fails.
 */
public interface ConnectionFailureListener {
    void onConnectionFailed(ConnectionResult result);
}
