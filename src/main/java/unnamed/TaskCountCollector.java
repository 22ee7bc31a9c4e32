/*
 * Waits for a known number of underlying tasks and completes one Task after each of them has
 * reported success, failure or cancellation. Every callback updates its counter under lock and
 * then calls checkCompletion. That call sets an exception if any task failed, otherwise cancels if
 * any was cancelled, otherwise sets a null result.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

public final class TaskCountCollector implements SuccessCallback, FailureCallback, CancelCallback {
    public final int total;
    public final Task task;
    public final Object lock = new Object();
    public int successCount;
    public int failureCount;
    public int cancelCount;
    public Exception failure;
    public boolean canceled;

    public TaskCountCollector(int i, Task task) {
        this.total = i;
        this.task = task;
    }

    /**
     * Callers hold lock, so the counters and the single completion stay consistent across threads.
     */
    public final void checkCompletion() {
        // Fires only when the sum equals total exactly. A total of 0 never completes, because a
        // check needs a callback first, and callbacks beyond total do not fire it again.
        if (this.successCount + this.failureCount + this.cancelCount == this.total) {
            // Failure wins over cancellation. For example, 2 failures out of 5 give "2 out of 5
            // underlying tasks failed", with the last failure as the cause.
            if (this.failure != null) {
                int i = this.failureCount;
                int i2 = this.total;
                StringBuilder sb = new StringBuilder(54);
                sb.append(i);
                sb.append(" out of ");
                sb.append(i2);
                sb.append(" underlying tasks failed");
                this.task.setException(new ExecutionException(sb.toString(), this.failure));
                return;
            }
            if (this.canceled) {
                this.task.setCanceled();
            } else {
                this.task.setResult(null);
            }
        }
    }

    @Override
    public final void onCancelled() {
        synchronized (this.lock) {
            this.cancelCount++;
            this.canceled = true;
            checkCompletion();
        }
    }

    @Override
    public final void onFailure(Exception e) {
        synchronized (this.lock) {
            this.failureCount++;
            // Only the latest exception is kept, and earlier ones are overwritten.
            this.failure = e;
            checkCompletion();
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        synchronized (this.lock) {
            this.successCount++;
            checkCompletion();
        }
    }
}
