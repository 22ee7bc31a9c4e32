package unnamed;

import com.google.android.gms.measurement.internal.zzbh;

// Stand-in for renamed library internals (firebase-measurement) used by TaskRunner and by stand-ins Database, MeasurementHolder and by 4 library files that nothing calls; members as their callers use them.
// A plain stand-in for the analytics service: no caller in the app makes the tasks that use it (TaskRunner 6/7).
public class MeasurementService {
    public ProtoCodec codec;
    public Database database;

    public void checkInitialized() {
    }

    public static void checkNotNull(Database p0) {
    }

    public static void checkNotNull(ProtoCodec p0) {
    }

    public Object clock() {
        return null;
    }

    public void dispatch(zzbh p0, String p1) {
    }

    public EventStore eventStore() {
        return null;
    }

    public MeasurementExecutor executor() {
        return null;
    }

    public FlagsReader flags() {
        return null;
    }

    public void flushQueue() {
    }

    public boolean isDestinationAllowed(String p0, String p1) {
        return false;
    }

    private final MeasurementLogger logger = new MeasurementLogger();

    public MeasurementLogger logger() {
        return logger;
    }
}
