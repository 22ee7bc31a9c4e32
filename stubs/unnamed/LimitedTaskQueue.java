package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class LimitedTaskQueue {
    public TaskDispatcher dispatcher;

    public Runnable nextTask() {
        return null;
    }
}
