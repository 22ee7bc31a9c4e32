package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Stand-in for renamed library internals (androidx concurrent: the resolvable future behind a completer's future)
// used by MultiTypeHolder, WeakOwnerFuture and by stand-ins FutureCompleter; members as their callers use them.
// It holds the value, failure or cancellation it is given once, wakes waiting get() calls and runs the listeners.
public class DelegateFuture {
    /** null while pending; then the value, a Failure, or a CancelledState. */
    public Object value;
    private boolean done;
    private final ArrayList<Object[]> listeners = new ArrayList<Object[]>();

    public DelegateFuture() {
    }

    public DelegateFuture(WeakOwnerFuture owner) {
    }

    static final class Failure {
        final Throwable error;

        Failure(Throwable error) {
            this.error = error;
        }
    }

    private boolean complete(Object result) {
        ArrayList<Object[]> toRun;
        synchronized (this) {
            if (done) return false;
            done = true;
            value = result;
            notifyAll();
            toRun = new ArrayList<Object[]>(listeners);
            listeners.clear();
        }
        for (Object[] l : toRun) ((Executor) l[1]).execute((Runnable) l[0]);
        return true;
    }

    public boolean set(Object result) {
        return complete(result);
    }

    public void setException(Exception error) {
        complete(new Failure(error));
    }

    public void addListener(Runnable listener, Executor executor) {
        synchronized (this) {
            if (!done) {
                listeners.add(new Object[]{listener, executor});
                return;
            }
        }
        executor.execute(listener);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(new CancelledState());
    }

    /** The callers declare only InterruptedException (and TimeoutException), as the library's bytecode does; a failure
     * still comes out as the ExecutionException a Future throws. */
    private Object result() {
        if (value instanceof CancelledState) throw new CancellationException();
        if (value instanceof Failure) DelegateFuture.<RuntimeException>rethrow(new ExecutionException(((Failure) value).error));
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    public synchronized Object get() throws InterruptedException {
        while (!done) wait();
        return result();
    }

    public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) throw new TimeoutException();
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    public synchronized boolean isDone() {
        return done;
    }
}
