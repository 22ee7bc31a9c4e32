package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class TaskChain {
    public void addCallbacks(ReferenceSetter p0, ThreadCallback p1) {
    }
}
