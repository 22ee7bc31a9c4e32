/*
 * Adapts a Callable into a task that completes an AbstractFutureImpl. It runs on the direct
 * executor, and its result or failure is written to the owner. The owner's pending field is
 * cleared before the owner is completed.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class ListenableCallableTask extends ListenableTask {
   public final AbstractFutureImpl owner;
   public final Executor executor = DirectExecutor.INSTANCE;
   /**
    * Refers to the same object as owner; both are set from one constructor argument.
    */
   public final AbstractFutureImpl ownerCopy;
   public final Callable callable;

   public ListenableCallableTask(AbstractFutureImpl owner, Callable callable) {
      super();
      this.owner = owner;
      this.ownerCopy = owner;
      this.callable = callable;
   }

   @Override
   public final void setException(Throwable error) {
      // Unwraps ExecutionException to its cause and turns CancellationException into
      // cancel(false), which does not interrupt; any other error is set as it is.
      this.ownerCopy.pending = null;
      if (error instanceof ExecutionException) {
         this.ownerCopy.setException(((ExecutionException)error).getCause());
      } else if (error instanceof CancellationException) {
         this.ownerCopy.cancel(false);
      } else {
         this.ownerCopy.setException(error);
      }

   }

   @Override
   public final void set(Object result) {
      this.ownerCopy.pending = null;
      // Clears pending before setting the result, just as setException does.
      this.owner.set(result);
   }

   @Override
   public final boolean isDone() {
      return this.ownerCopy.isDone();
   }

   @Override
   public final Object call() {
      try {
         // Exceptions from the callable, checked ones included, propagate unchanged through
         // sneakyThrow.
         return this.callable.call();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final String describe() {
      return this.callable.toString();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
