package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Stand-in for renamed library internals (gms-base) used by AdController, CommonUtils, DispatchRunnable, ListenerRegistry, MultiTypeHolder, RequestHolder and 1 more and by stand-ins Futures, NonCancellingFuture, ScriptEvaluator and by 4 library files that nothing calls; members as their callers use them.
public interface Result extends Future {
    default void addListener(NonCancellingFuture p0, Object p1) {}

    default void addListener(Runnable p0, Executor p1) {}
}
