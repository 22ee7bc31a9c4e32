/*
 * Error callback that passes a non-null exception to the CompletionListener and otherwise
 * completes it with the pending request. When waitForResult is set, it first starts a TaskRunnable
 * on a new thread. It then blocks for up to two seconds on the latch given to that task.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadAwaitCallback implements ErrorCallback2 {

    public final TaskSource executor;
    public final CompletionListener callback;
    public final boolean waitForResult;
    public final PendingRequest request;

    @Override
    public final void onError(Exception exception) {
        if (exception != null) {
            callback.setException(exception);
        } else if (waitForResult) {
            CountDownLatch latch = new CountDownLatch(1);
            var task = new TaskRunnable(executor, 13, latch);
            new Thread(task).start();

            ExecutorService sharedExecutor = SharedExecutors.DEFAULT;
            boolean interrupted = false;

            // Waits up to two seconds for the latch, continuing through interrupts
            try {
                // The fixed deadline makes each retry after an interrupt wait only for the time
                // left; once that goes negative, await returns at once.
                long deadline = System.nanoTime() + 2000000000L;
                long remaining = 2000000000L;
                while (true) {
                    try {
                        latch.await(remaining, TimeUnit.NANOSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                        remaining = deadline - System.nanoTime();
                    }
                }
            } finally {
                if (interrupted) {
                    // The interrupt status is restored after waiting so callers can still see it.
                    Thread.currentThread().interrupt();
                }
            }

            // The result is set whether the latch counted down or the wait timed out.
            callback.setResult(request);
        } else {
            callback.setResult(request);
        }
    }

    public ThreadAwaitCallback(TaskSource executor, CompletionListener callback, boolean waitForResult, PendingRequest request) {
        this.executor = executor;
        this.callback = callback;
        this.waitForResult = waitForResult;
        this.request = request;
    }
}
