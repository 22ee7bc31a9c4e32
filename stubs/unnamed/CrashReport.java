package unnamed;

// Stand-in for renamed library internals (firebase) used by DispatchRunnable2 and by stand-ins ReportQueue; members as their callers use them.
public class CrashReport {
    public Object reportId;
}
