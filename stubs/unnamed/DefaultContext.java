package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers; members as their callers use them.
public final class DefaultContext {
    public static final DefaultContext INSTANCE = new DefaultContext();
}
