package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers and by stand-ins CoroutineBase, Element; members as their callers use them.
public interface CoroutineContextMap extends ServiceContainer {
    Object get(Object key);
}
