package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

// Stand-in for renamed library internals (gms-base) that the mixed classes reach; members as their callers use them.
public interface Result {
    default void addListener(NonCancellingFuture p0, Object p1) {}

    default void addListener(Runnable p0, Executor p1) {}

    default boolean cancel(boolean p0) { return false; }

    default Object get() { return null; }

    default Object get(long p0, TimeUnit p1) { return null; }

    default boolean isCancelled() { return false; }

    default boolean isDone() { return false; }
}
