package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ExceptionHandler; members as their callers use them.
public interface BaseHandler {
}
