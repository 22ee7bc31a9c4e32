package unnamed;

import java.util.concurrent.ExecutionException;

// Stand-in for a renamed androidx/Guava internal (a settable future): get() waits for the result, a failure comes out of get()
// as an ExecutionException, setFuture takes another future's result when that one is done.
public class TaskHolder {
    private Object result;
    private Throwable failure;
    private boolean done;

    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return result;
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized void setException(Throwable p0) {
        if (!done) {
            failure = p0;
            done = true;
            notifyAll();
        }
    }

    public boolean setFuture(Object p0) {
        if (p0 instanceof TaskHolder) {
            try {
                setResult(((TaskHolder) p0).get());
            } catch (ExecutionException e) {
                setException(e.getCause());
            } catch (InterruptedException e) {
                setException(e);
            }
            return true;
        }
        setResult(p0);
        return true;
    }

    public synchronized void setResult(Object p0) {
        if (!done) {
            result = p0;
            done = true;
            notifyAll();
        }
    }
}
