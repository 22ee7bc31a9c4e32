package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by SequentialExecutorWorker; members as their callers use them.
public class ChannelCallbackWrapper {
    public TabsCallback callback;
}
