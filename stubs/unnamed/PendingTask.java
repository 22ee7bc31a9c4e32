package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by DispatchRunnable, MultiRoleAdapter, SerialExecutor and by stand-ins Awaits and by 1 library file that nothing calls; members as their callers use them.
public class PendingTask implements Runnable {
    public long scheduledTime;

    public final Runnable task;
    public volatile boolean done;

    public PendingTask(Runnable task) {
        this.task = task;
    }

    public void fire() {
    }

    public void run() {
        task.run();
        done = true;
    }
}
