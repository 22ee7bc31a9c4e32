package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by DispatchRunnable, ForwardingFlow, VariantHolder and by stand-ins ComponentBundle, WorkDelayScheduler; members as their callers use them.
public interface Scheduler {
    void schedule(WorkSpec[] p0);
}
