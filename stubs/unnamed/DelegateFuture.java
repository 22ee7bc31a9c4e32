package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder, WeakOwnerFuture; members as their callers use them.
public class DelegateFuture {
    public Object value;

    public DelegateFuture() {
    }

    public DelegateFuture(WeakOwnerFuture p0) {
    }

    public void addListener(Runnable p0, Executor p1) {
    }

    public boolean cancel(boolean p0) {
        return false;
    }

    public Object get() {
        return null;
    }

    public Object get(long p0, TimeUnit p1) {
        return null;
    }

    public boolean isDone() {
        return false;
    }

    public void setException(Exception p0) {
    }
}
