package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by BannerAdFactory, BufferedChannelFlow, CancellableJobNode, CoroutineContinuation, DeferredImpl, EmptyContext and 7 more and by stand-ins BaseCoroutine, ComponentBundle, ContextContinuation, ContextElements and 7 more; members as their callers use them.
public interface ServiceContainer {
}
