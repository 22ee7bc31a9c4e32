package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins LimitedTaskQueue; members as their callers use them.
public class TaskDispatcher {
    public void dispatch(LimitedTaskQueue p0, SequentialExecutorWorker p1) {
    }

    public boolean isDispatchNeeded(LimitedTaskQueue p0) {
        return false;
    }
}
