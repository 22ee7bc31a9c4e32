package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by AppHelpers, ChainedDataStore, UncaughtPreHandlerDelegate; members as their callers use them.
public final class ContextKeys {
    public static final Object EXCEPTION_HANDLER = new Object();
}
