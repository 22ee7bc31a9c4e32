/*
 * Relays a finished task to another PendingTask. dispatch hands the task to the executor wrapped
 * in a runnable, and the success, failure and cancellation callbacks copy the outcome onto target.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class TaskCallbackRelay implements TaskListener, SuccessListener, FailureListener, CancelListener {

   public final Executor executor;
   public final TaskContinuation source;
   public final PendingTask target;
   public final int kind;

   public TaskCallbackRelay(Executor executor, TaskContinuation source, PendingTask target, int kind) {
      this.kind = kind;
      this.executor = executor;
      this.source = source;
      this.target = target;
   }

   @Override
   public final void dispatch(PendingTask task) {
      // Kind 0 wraps the task in a TaskRunnable, any other kind in a UiRunnable; both receive code
      // 6, this relay and the task.
      switch(this.kind) {
         case 0:
            TaskRunnable runnable = new TaskRunnable(6, this, task, false);
            this.executor.execute(runnable);
            return;
         default:
            this.executor.execute(new UiRunnable(6, this, task, false));
      }
   }

   @Override
   public void onCanceled() {
      this.target.setCanceled();
   }

   @Override
   public void onFailure(Exception error) {
      this.target.setException(error);
   }

   @Override
   public final void cancel() {
      // Both kinds throw, so cancel is never supported on this relay.
      switch(this.kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public void onSuccess(Object result) {
      this.target.setResult(result);
   }
}
