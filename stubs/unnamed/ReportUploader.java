package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder and by stand-ins CrashController; members as their callers use them.
public class ReportUploader {
    public Task upload(Object p0, QueueExecutor p1) {
        return null;
    }
}
