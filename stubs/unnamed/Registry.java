package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by SchedulerUtils, StopWorkRunnable, TaskRunner, VariantHolder, WorkPruner and by stand-ins ServiceFactory; members as their callers use them.
public class Registry {
    public WorkSpec getWorkSpec(String p0) {
        return null;
    }
}
