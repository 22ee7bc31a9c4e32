package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the mixed classes reach; members as their callers use them.
public interface FlowPayload {
    Object invoke(Object p0, BaseContinuation p1);

    Object invoke(Object p0, ContextContinuation p1);

    Object invoke(Object p0, Object p1);
}
