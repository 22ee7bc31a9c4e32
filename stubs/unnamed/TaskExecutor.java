package unnamed;

// Stand-in for renamed library internals (androidx-work) used by SequentialExecutorWorker, VariantHolder and by stand-ins NotificationUpdater; members as their callers use them.
public interface TaskExecutor {
}
