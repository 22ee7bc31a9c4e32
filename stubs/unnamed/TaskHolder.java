package unnamed;

// Stand-in for renamed library internals (unidentified) that the mixed classes reach; members as their callers use them.
public class TaskHolder {
    public Object get() {
        return null;
    }

    public void setException(Throwable p0) {
    }

    public boolean setFuture(Object p0) {
        return false;
    }

    public void setResult(Object p0) {
    }
}
