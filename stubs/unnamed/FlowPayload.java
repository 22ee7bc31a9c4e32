package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers, EmptyContext, TraceHelper and by stand-ins Element and by 4 library files that nothing calls; members as their callers use them.
public interface FlowPayload {
    Object invoke(Object p0, BaseContinuation p1);

    Object invoke(Object p0, ContextContinuation p1);

    Object invoke(Object p0, Object p1);
}
