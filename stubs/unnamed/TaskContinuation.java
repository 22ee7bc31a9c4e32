package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (kotlin-coroutines) used by MultiTypeHolder and by 1 library file that nothing calls; members as their callers use them.
public interface TaskContinuation {
    void addCancelListener(Executor p0, CancelListener p1);

    void addResultListener(Executor p0, ResultListener p1);

    Task then(Object p0);
}
