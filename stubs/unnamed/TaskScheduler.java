package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase, DelegatingHolder and by 1 library file that nothing calls; members as their callers use them.
public class TaskScheduler {
    public static Object shared;

    public static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("TaskScheduler");
}
