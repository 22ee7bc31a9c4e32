package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DeferredTask2, DispatchTask, HttpTask, TaskRunner, UploadBatchesCallbackStub and by stand-ins DefaultParamsEvent and by 1 library file that nothing calls; members as their callers use them.
public class AppServices {
    private static AppServices shared;

    /** The measurement services of the app (one set, made on first use; its log is Logger3's service log). */
    public static synchronized AppServices obtain(android.content.Context context, Object options, Object a, Object b) {
        if (shared == null) {
            shared = new AppServices();
            shared.logger = shared.f = new Logger3(5);
        }
        return shared;
    }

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

    /** The measurement queue, its configuration (HttpTask types 6/7), and their ready checks. */
    public final EventQueue queue = new EventQueue();
    public final ConfigHolder config = new ConfigHolder();

    public static void ensureReady(EventQueue p0) {
    }

    public static void ensureReady(AppLogger p0) {
    }

    /** The measurement service's check that a component is initialised (as ensureInitialized). */
    public static void l(Logger3 p0) {
        ensureInitialized(p0);
    }

    public ContextHolder getContextHolder() {
        return null;
    }
}
