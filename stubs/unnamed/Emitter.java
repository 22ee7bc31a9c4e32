package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by BufferedChannelFlow, CollectContinuation, EmitFunctionAdapter, SpanTextUtils and by stand-ins GuardedCollector; members as their callers use them.
public interface Emitter {
}
