package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder and by stand-ins CrashReportCore, ReportController; members as their callers use them.
public class CrashWorkers {
    public Object commonWorker;
}
