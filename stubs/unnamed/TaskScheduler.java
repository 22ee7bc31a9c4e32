package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class TaskScheduler {
    public static Object shared;

    public static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("TaskScheduler");
}
