package unnamed;

import java.util.concurrent.TimeUnit;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CommonUtils and by stand-ins Result; members as their callers use them.
public class NonCancellingFuture implements Result {
    public Object delegate;

    public boolean cancel(boolean p0) {
        return false;
    }

    public Object get() {
        return null;
    }

    public Object get(long p0, TimeUnit p1) {
        return null;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return false;
    }
}
