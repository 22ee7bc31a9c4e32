package unnamed;

// Stand-in for renamed library internals (gms-base / futures) used by MultiTypeHolder, SequentialExecutorWorker and by 1 library file that nothing calls; members as their callers use them.
public interface ResultCallback {
    default boolean matches(Object p0) { return false; }

    default void onFailure(Throwable p0) {}

    default void onResult(boolean p0) {}

    default void onSuccess(Object p0) {}
}
