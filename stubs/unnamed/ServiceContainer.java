package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by CancellableJobNode, CoroutineContinuation, EmptyContext, ExceptionHandler, RequestHolder, SpanTextUtils and 2 more and by stand-ins BaseCoroutine, ComponentBundle, ContextContinuation, ContextElements and 7 more and by 5 library files that nothing calls; members as their callers use them.
public interface ServiceContainer {
}
