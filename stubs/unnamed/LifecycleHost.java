package unnamed;

// Stand-in for renamed library internals (unidentified) used by SequentialExecutorWorker and by stand-ins ApiAvailability, LifecycleFragment and by 1 library file that nothing calls; members as their callers use them.
public interface LifecycleHost {
}
