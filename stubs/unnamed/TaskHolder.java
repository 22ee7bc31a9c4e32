package unnamed;

// Stand-in for renamed library internals (unidentified) that the mixed classes reach; members as their callers use them.
public class TaskHolder {
    public Object get() {
        return null;
    }

    public void setException(Throwable p0) {
    }

    public void setFuture(TaskHolder p0) {
    }

    public void setResult(Object p0) {
    }
}
