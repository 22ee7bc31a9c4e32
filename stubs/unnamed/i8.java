package unnamed;

import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter, SpanTextUtils; members as their callers use them.
public interface i8 {
    void a(ConnectionResult p0);

    void onConnected(Bundle p0);

    void onConnectionSuspended(int p0);
}
