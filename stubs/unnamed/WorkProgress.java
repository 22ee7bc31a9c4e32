package unnamed;

// Stand-in for renamed library internals (androidx-work) used by TaskRunner and by stand-ins SystemIdInfoDao; members as their callers use them.
public class WorkProgress {
    public WorkProgress() {
    }

    public WorkProgress(String p0, Data p1) {
    }
}
