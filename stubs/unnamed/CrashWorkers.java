package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DelegatingHolder and by stand-ins CrashReportCore, ReportController; members as their callers use them.
public class CrashWorkers {
    public Object commonWorker;
}
