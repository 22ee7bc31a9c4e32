package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins TaskDispatcher; members as their callers use them.
public class LimitedTaskQueue {
    public TaskDispatcher dispatcher;

    public Runnable nextTask() {
        return null;
    }
}
