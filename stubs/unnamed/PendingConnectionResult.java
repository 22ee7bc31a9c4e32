package unnamed;

import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by SequentialExecutorWorker; members as their callers use them.
public class PendingConnectionResult {
    public int clientId;
    public ConnectionResult result;
}
