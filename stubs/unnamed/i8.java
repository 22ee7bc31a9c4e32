package unnamed;

import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface i8 {
    void a(ConnectionResult p0);

    void onConnected(Bundle p0);

    void onConnectionSuspended(int p0);
}
