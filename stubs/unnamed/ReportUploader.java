package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ReportUploader {
    public Task upload(Object p0, QueueExecutor p1) {
        return null;
    }
}
