package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils and by stand-ins ExceptionHandlers; members as their callers use them.
public interface ContextExceptionHandler {
    void handleException(ServiceContainer context, Throwable error);
}
