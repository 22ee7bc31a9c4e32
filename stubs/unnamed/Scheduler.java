package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable, VariantHolder and by stand-ins ComponentBundle, WorkDelayScheduler and by 1 library file that nothing calls; members as their callers use them.
public interface Scheduler {
    void schedule(WorkSpec[] p0);
}
