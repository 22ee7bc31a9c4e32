package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable, DispatchRunnable2, SequentialExecutorWorker, TaskRunnable2, TaskRunner, VariantHolder and by stand-ins ForegroundUpdateTask, Registry, Scheduler, WorkExecution and 1 more and by 1 library file that nothing calls; members as their callers use them.
public class WorkSpec {
    public Object backoffDelayDuration;
    public Object backoffPolicy;
    public Constraints constraints;
    public boolean expedited;
    public Object flexDuration;
    public String id;
    public Object initialDelay;
    public Object input;
    public Object inputMergerClassName;
    public Object intervalDuration;
    public Object lastEnqueueTime;
    public Object minimumRetentionDuration;
    public Object outOfQuotaPolicy;
    public Object output;
    public Object runAttemptCount;
    public Object scheduleRequestedAt;
    public int state;
    public Object workerClassName;

    public WorkSpec() {
    }

    public WorkSpec(String p0, String p1) {
    }

    public boolean hasConstraints() {
        return false;
    }
}
