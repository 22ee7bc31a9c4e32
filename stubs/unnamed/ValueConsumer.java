package unnamed;

// Stand-in for renamed library internals (play-billing) used by CallbackConsumer, SequentialExecutorWorker; members as their callers use them.
public interface ValueConsumer {
    default void accept(Object p0) {}

    default void accept(StatusResult p0) {}

    default void deliver(Object p0) {}
}
