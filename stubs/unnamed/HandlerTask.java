package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class HandlerTask implements Runnable {
    public HandlerTask() {
    }

    public HandlerTask(int p0) {
    }

    public void run() {
    }
}
