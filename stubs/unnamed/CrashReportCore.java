package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder and by stand-ins BreadcrumbLogTask, BreadcrumbReceiver; members as their callers use them.
public class CrashReportCore {
    public long startTime;
    public CrashWorkers workers;
}
