package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by 2 library files that nothing calls; members as their callers use them.
public interface FlowData<T> {
    Object collect(Object collector);
}
