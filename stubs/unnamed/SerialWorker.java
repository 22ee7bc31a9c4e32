package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DelegatingHolder, MultiRoleAdapter, MultiTypeHolder and by stand-ins CrashController, ReportManager; members as their callers use them.
public class SerialWorker {
    public Object executor;

    public void submit(BreadcrumbLogTask p0) {
    }
}
