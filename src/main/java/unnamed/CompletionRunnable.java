/*
 * Finishes a future whose value field holds this runnable as a placeholder. It resolves the stored
 * result and completes the owner only if its own swap wins.
 */
package unnamed;

public final class CompletionRunnable implements Runnable {
   public final FutureHolder owner;
   public final Result result;

   public CompletionRunnable(FutureHolder owner, Result result) {
      this.owner = owner;
      this.result = result;
   }

   @Override
   public final void run() {
      // Continuing only while the owner's value is still this runnable means a future already
      // given a value is left as it is.
      if (this.owner.value == this) {
         Object value = FutureHolder.getFutureValue(this.result);
         // Only the thread whose CAS replaces the placeholder calls complete, so completion runs
         // at most once for this runnable.
         if (FutureHolder.ATOMIC_HELPER.casFutureValue(this.owner, this, value)) {
            FutureHolder.complete(this.owner, false);
         }
      }

   }
}
