package unnamed;

import android.app.Activity;
import android.app.Fragment;
import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (gms-base) used by SequentialExecutorWorker and by stand-ins ApiAvailability; members as their callers use them.
public class ResolutionHelper {
    public ApiAvailability apiAvailability;
    public ApiManager apiManager;
    public LifecycleFragment lifecycleHost;
    public AtomicReference pendingResult;
    public boolean started;

    public Activity getActivity() {
        return null;
    }
}
