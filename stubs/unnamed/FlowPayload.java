package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by AppHelpers, ChainedDataStore, CreateSegmentFunction, EmptyContext, ForwardingFlow, ResumingCoroutine and 1 more and by stand-ins Element; members as their callers use them.
public interface FlowPayload {
    Object invoke(Object p0, BaseContinuation p1);

    Object invoke(Object p0, ContextContinuation p1);

    Object invoke(Object p0, Object p1);
}
