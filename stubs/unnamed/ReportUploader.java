package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by stand-ins CrashController; members as their callers use them.
public class ReportUploader {
    public Task upload(Object p0, QueueExecutor p1) {
        return null;
    }
}
