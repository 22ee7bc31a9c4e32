/*
 * Completion callback that cancels the task it holds as soon as onComplete runs.
 */
package unnamed;

public final class CancelableWrapper extends CompletionCallback {
    public final CancellableTask task;

    public CancelableWrapper(CancellableTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void onComplete() {
        this.task.cancel();
    }
}
