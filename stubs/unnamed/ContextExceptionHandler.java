package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the mixed classes reach; members as their callers use them.
public interface ContextExceptionHandler {
    void handleException(ServiceContainer context, Throwable error);
}
