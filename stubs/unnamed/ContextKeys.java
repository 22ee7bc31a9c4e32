package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers and by 2 library files that nothing calls; members as their callers use them.
public final class ContextKeys {
    public static final Object EXCEPTION_HANDLER = new Object();
}
