package unnamed;

import android.os.Handler;
import com.google.android.gms.common.ConnectionResult;
import java.util.Map;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable, SequentialExecutorWorker and by stand-ins ClientConnectionHandler, ResolutionHelper; members as their callers use them.
public class ApiManager {
    public Map clients;
    public Handler handler;

    public void reportFailure(ConnectionResult p0, int p1) {
    }
}
