package unnamed;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2, TaskRunnable2; members as their callers use them.
public class WorkSpecQueries {
    public WorkSpec getWorkSpec(String p0) {
        return null;
    }

    public WorkSpec k(String p0) {
        return null;
    }
}
