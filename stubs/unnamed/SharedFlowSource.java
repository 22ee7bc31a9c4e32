package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers; members as their callers use them.
public interface SharedFlowSource {
    Object collect(Object collector);
}
