package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DeferredTask2; members as their callers use them.
public class HandlerTask implements Runnable {
    public HandlerTask() {
    }

    public HandlerTask(int p0) {
    }

    public void run() {
    }
}
