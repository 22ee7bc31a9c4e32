package unnamed;

// Stand-in for renamed library internals (firebase) used by MultiRoleAdapter, MultiTypeHolder and by stand-ins CrashContext, UncaughtExceptionTask; members as their callers use them.
public class CrashController {
    public SerialWorker backgroundWorker;
    public static ReportFilter defaultFilter;
    public ReportUploader uploader;
    public SerialWorker workQueue;

    public Task flushPending() {
        return null;
    }
}
