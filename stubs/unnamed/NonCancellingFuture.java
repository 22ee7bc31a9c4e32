package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Stand-in for renamed library internals (Guava: a future that does not pass its cancellation on)
// used by CommonUtils and by stand-ins Result; members as their callers use them. It hands get/isDone to the future
// it wraps (delegate); cancelling it cancels only itself.
public class NonCancellingFuture implements Result {
    public Object delegate;
    private volatile boolean cancelled;

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) return false;
        cancelled = true;
        return true;
    }

    public Object get() throws InterruptedException, ExecutionException {
        if (cancelled) throw new CancellationException();
        return ((Future) delegate).get();
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (cancelled) throw new CancellationException();
        return ((Future) delegate).get(timeout, unit);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return cancelled || (delegate != null && ((Future) delegate).isDone());
    }
}
