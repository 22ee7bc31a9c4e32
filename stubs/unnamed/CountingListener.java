package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CountingListener implements TaskCancelListener {
    public CountingListener() {
    }

    public CountingListener(int p0, TaskImpl p1) {
    }
}
