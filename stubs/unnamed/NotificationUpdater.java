package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins ForegroundUpdateTask, UpdateTask; members as their callers use them.
public class NotificationUpdater {
    public TaskExecutor taskExecutor;
}
