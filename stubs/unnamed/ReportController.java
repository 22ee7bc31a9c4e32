package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder; members as their callers use them.
public class ReportController {
    public static ReportFilter REPORT_FILTER;
    public TaskCompletionSource reportActionProvided;
    public ReportManager reportManager;
    public CrashWorkers workers;

    public void prepareReports() {
    }
}
