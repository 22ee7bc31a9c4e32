/*
 * Converts between raw results and failure wrappers. getThrowable returns a FailureResult's
 * exception or null, and toState rewraps that exception in a new FailureResult while passing any
 * other value through unchanged.
 */
package unnamed;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {
  public static final Object toState(Object result) {
    Throwable failure = getThrowable(result);
    return failure == null ? result : new FailureResult(failure);
  }

  public static final Throwable getThrowable(Object result) {
    Throwable throwable = result instanceof FailureResult ? ((FailureResult) result).exception : null;
    return throwable;
  }
}
