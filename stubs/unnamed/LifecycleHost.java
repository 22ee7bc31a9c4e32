package unnamed;

// Stand-in for renamed library internals (unidentified) that the first commit lacks; used by SequentialExecutorWorker, TaskStopCallback and by stand-ins ApiAvailability, LifecycleFragment; members as their callers use them.
public interface LifecycleHost {
}
