package unnamed;

import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (gms-base) used by SequentialExecutorWorker; members as their callers use them.
public class PendingConnectionResult {
    public int clientId;
    public ConnectionResult result;
}
