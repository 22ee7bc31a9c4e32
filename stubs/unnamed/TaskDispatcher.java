package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class TaskDispatcher {
    public void dispatch(LimitedTaskQueue p0, SequentialExecutorWorker p1) {
    }

    public boolean isDispatchNeeded(LimitedTaskQueue p0) {
        return false;
    }
}
