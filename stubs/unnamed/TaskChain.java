package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class TaskChain {
    public void addCallbacks(ReferenceSetter p0, ThreadCallback p1) {
    }
}
