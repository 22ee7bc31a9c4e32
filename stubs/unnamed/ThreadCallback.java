package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins TaskChain; members as their callers use them.
public class ThreadCallback {
    public ThreadCallback() {
    }

    public ThreadCallback(int p0) {
    }
}
