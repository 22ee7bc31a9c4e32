package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder and by stand-ins SerialWorker; members as their callers use them.
public class BreadcrumbLogTask {
    public BreadcrumbLogTask() {
    }

    public BreadcrumbLogTask(CrashReportCore p0, long p1, String p2) {
    }
}
