package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by AdController, CommonUtils, CompletionRunnable, DispatchRunnable, ListenerRegistry, LoadTask and 5 more and by stand-ins Futures, NonCancellingFuture, ScriptEvaluator; members as their callers use them.
public interface Result extends Future {
    default void addListener(NonCancellingFuture p0, Object p1) {}

    default void addListener(Runnable p0, Executor p1) {}
}
