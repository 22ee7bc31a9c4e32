package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by CancellableJobNode, ChannelIterator, DelegatingHolder and by stand-ins CancellableResume, ChannelBuffer, FrameContinuation, PendingReceive and by 9 library files that nothing calls; members as their callers use them.
public interface Continuation {
    void cancel(Object p0);

    void cleanup();

    Object getResult();

    void onCancelled(RefCountedNode p0, int p1);

    void resume(Boolean p0, Object p1);

    void resumeWith(Object p0);
}
