package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class AwaitListener implements TaskCancelListener {
    public Object latch;

    public AwaitListener() {
    }

    public AwaitListener(int p0) {
    }
}
