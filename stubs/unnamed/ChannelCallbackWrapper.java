package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SequentialExecutorWorker; members as their callers use them.
public class ChannelCallbackWrapper {
    public TabsCallback callback;
}
