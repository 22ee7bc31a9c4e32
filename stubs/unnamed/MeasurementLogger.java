package unnamed;

import android.util.Log;

// Stand-in for renamed library internals (Firebase measurement): the measurement service's log,
// one ServiceLog per level; used by TaskRunner and by stand-ins MeasurementService; members as their callers use them.
public class MeasurementLogger {
    public ServiceLog errors = new ServiceLog(Log.ERROR);
    public ServiceLog verbose = new ServiceLog(Log.VERBOSE);
    public ServiceLog warnings = new ServiceLog(Log.WARN);

    /** The tag its levels log under (ServiceLog's). */
    public String getTag() {
        return "Measurement";
    }
}
