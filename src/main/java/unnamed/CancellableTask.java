/*
 * Future settled at most once by swapping an unset result for the shared NULL_VALUE marker, then
 * running completion.
 */
package unnamed;

public final class CancellableTask extends FutureSupport {
   public final boolean tryCancel(Object value) {
      // Succeeds only while the value is still null, so a second call returns false.
      if (FutureSupport.helper.compareAndSetValue(this, null, FutureSupport.NULL_VALUE)) {
         FutureSupport.complete(this);
         return true;
      }
      return false;
   }

}
