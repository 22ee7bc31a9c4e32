/*
 * Runnable bound to a TimedJob. Task id 0 cancels the job's timer, and any other id calls the
 * job's onTimeout.
 */
package unnamed;

public final class RunnableTask implements Runnable {
    public final int taskId;
    public final TimedJob owner;

    public RunnableTask(TimedJob owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                TimedJob job = this.owner;
                job.timer.cancel();
                break;
            }
            default: {
                TimedJob job = this.owner;
                job.onTimeout();
                break;
            }

        }

    }
}
