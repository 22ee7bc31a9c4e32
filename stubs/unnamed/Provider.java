package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by DispatchRunnable2, RequestHolder, ScriptHelpers and by stand-ins HsdpSessionClient, SessionsComponentImpl; members as their callers use them.
public interface Provider<T> {
    Object get();

    default void onEvent(ErrorEvent p0) {}
}
