package unnamed;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public class WorkSpecQueries {
    public WorkSpec getWorkSpec(String p0) {
        return null;
    }

    public WorkSpec k(String p0) {
        return null;
    }
}
