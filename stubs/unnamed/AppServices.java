package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class AppServices {
    public EventStore eventStore;
    public Logger3 f;
    public Logger3 logger;
    public MeasurementUtils utils;

    public static void checkReady(EventStore p0) {
    }

    public static void ensureInitialized(Logger3 p0) {
    }

    public static void ensureNotNull(MeasurementUtils p0) {
    }

    public static void ensureReady(Logger3 p0) {
    }

    public ContextHolder getContextHolder() {
        return null;
    }
}
