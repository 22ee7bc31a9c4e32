package unnamed;

import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter, DispatchRunnable and by stand-ins bg; members as their callers use them.
public class ClientHolder {
    public void onConnectionFailed(ConnectionResult p0) {
    }

    public void onConnectionFailed(ConnectionResult p0, Object p1) {
    }
}
