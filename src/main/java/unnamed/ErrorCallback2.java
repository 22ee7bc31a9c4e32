/*
 * Callback handed an exception through its single onError method.
 */
package unnamed;

public interface ErrorCallback2 {
   void onError(Exception exception);
}
