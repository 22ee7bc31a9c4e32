/*
 * Queues tasks and passes them to a delegate executor one at a time. execute wraps each task in a
 * worker and adds it to the queue under lock. If no task is active, it starts scheduleNext, which
 * moves the next queued worker into active and hands it to the delegate.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class SerialExecutor implements Executor {
   public static final Logger LOGGER = Logger.getLogger(SerialExecutor.class.getName());
   public final ArrayDeque tasks = new ArrayDeque<>();
   public int workerState;
   public long workerRunCount;
   public volatile Runnable active;
   public final Object lock = new Object();
   public final Executor delegate;

   public SerialExecutor(Executor delegate) {
      super();
      this.delegate = delegate;
   }

   @Override
   public final void execute(Runnable runnable) {
      synchronized(this.lock) {
         // Each task is wrapped in a worker that keeps a reference back to this executor.
         this.tasks.add(new SequentialExecutorWorker(this, 20, runnable));
         // Only starts delegation when nothing is active, so two execute calls do not both hand
         // work to the delegate.
         if (this.active == null) {
            this.scheduleNext();
         }
      }
   }

   /**
    * Wraps the task in a PendingTask, queues it and returns that same object to the caller.
    */
   public final PendingTask submit(Runnable task) {
      PendingTask pending = new PendingTask(task);
      execute(pending);
      return pending;
   }

   public final void scheduleNext() {
      synchronized(this.lock) {
         // With an empty queue, poll gives null, so active becomes null and the next execute call
         // starts delegation again.
         if ((this.active = (Runnable)this.tasks.poll()) != null) {
            this.delegate.execute(this.active);
         }
      }
   }
}
