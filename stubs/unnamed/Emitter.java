package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by stand-ins GuardedCollector and by 3 library files that nothing calls; members as their callers use them.
public interface Emitter {
}
