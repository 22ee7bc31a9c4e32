package unnamed;

import java.util.concurrent.TimeoutException;

// Stand-in for renamed library internals (Play services Tasks.await) that the mixed classes reach: waits until the task has
// run, at most the crash handler's 4 seconds.
public class Awaits {
    public static void await(PendingTask p0) throws TimeoutException, InterruptedException {
        long end = System.currentTimeMillis() + 4000L;
        while (!p0.done) {
            if (System.currentTimeMillis() >= end) {
                throw new TimeoutException("task not done");
            }
            Thread.sleep(10L);
        }
    }
}
